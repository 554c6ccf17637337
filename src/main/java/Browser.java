/*
 * Runs the MIDlet's lifecycle. startApp builds a HandlerUI on its first call and routes later
 * calls to startPoint. startPoint records the instance and display, re-shows the main canvas after
 * a pause or an alert, and creates a MainCanvas only on a start that is neither a resume nor a
 * repeat. pauseApp sets the flags that startPoint reads on resume. setActive records the active
 * flag, saves the current setting and writes out each Strings store flagged as modified or dirty.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Browser
extends MIDlet
implements HandlerUIIFace{
  private boolean paused;
  private static boolean started;
  public static boolean active;
  public static Browser instance;
  public static MainCanvas mainCanvas;
  public static Display display;
  HandlerUI handler;
  public Strings strings = new Strings();
  public String progressText;
  public String progressTitle;
  
  public static void initialize()
  {
    Strings.register(new StartupTask());
  }
  
  public void pauseApp()
  {
    paused = true;
    Strings.redisplayPending = true;
  }
  
  public void startPoint() {
    instance = this;
    display = Display.getDisplay(this);
    // The canvas is shown again when a pause asked for it or an Alert still covers the screen. The
    // pending flag is cleared so the next resume doesn't repeat the redisplay.
    if ((mainCanvas != null) && ((Strings.redisplayPending) || ((display.getCurrent() instanceof Alert)))) {
      Strings.redisplayPending = false;
      mainCanvas.repaint();
      display.setCurrent(mainCanvas);
    }
    // A resume after pauseApp stops here, so a MainCanvas is created only while started is false,
    // which destroyApp restores.
    if (paused) {
      paused = false; return;
    }
    if (!started) {
      started = true;
      new MainCanvas();
    }
  }
  
  public static void setActive(boolean aActive) {
    active = aActive;
    if (mainCanvas != null) {
      if (Strings.selectionActive) {
        Strings.selectedIndex = -1;
      }
      if (Strings.needsReset) {
        Strings.reset(true);
      }
      Strings.putSetting("h42", MainCanvas.currentSetting);
      // Saved state is restored only when going active and Strings is not yet initialized.
      if ((aActive) && (!Strings.initialized)) {
        Strings.restoreState(mainCanvas.savedState);
      }
    }
    if (aActive) {
      started = true;
      FileUtils.markActive(true);
    }
    if ((Strings.bookmarkStore != null) && 
      (Strings.bookmarkStore.modified)) {
      Strings.saveEntries(Strings.bookmarkStore.entries, true);
    }
    // write out any stores that still have unsaved changes
    if (Strings.dataDirty) {
      Strings.saveData(null);
    }
    if (Strings.indexDirty) {
      Strings.saveIndex(null);
    }
    if (Strings.configDirty) {
      Strings.saveConfig(null);
    }
  }
  
  /** Repaints the main canvas. */
  public void refresh() {
    if (mainCanvas != null) {
      mainCanvas.repaint();
    }
  }
  
  /** Shows a task's result flags on the main canvas until the next key. */
  public void showFlags(int flags) {
    mainCanvas.flags = flags;
    refresh();
  }
  
  /** Brings the main canvas back, listing the tabs again when reload is set. */
  public void setMode(boolean reload, Strings strings) {
    Utils.show(mainCanvas);
    if (reload) {
      Strings.reset(true);
    }
  }
  
  public void destroyApp(boolean unconditional) {
    started = false;
  }
  
  public void startApp() {
    // The first call only builds the handler; later calls, such as a resume after pauseApp, reach
    // startPoint directly.
    if (handler == null) {
      handler = new HandlerUI(this);
    } else {
      startPoint();
    }
  }
}
