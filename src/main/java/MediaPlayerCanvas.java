/*
 * Shows one of three screens picked by the constructor: a scrollable single image, an audio or
 * video player, or a key and pointer test screen. For media, the constructor records the URL and
 * starts a thread in run. That thread builds a Player, falling back to a MIME type guessed from
 * the file extension, sets its controls, starts it and polls it every 250 ms until it is neither
 * started nor paused. playerUpdate releases the player on end of media, which ends that loop. The
 * static flags stopped, userStopped, loadingLock and volume are shared by every instance, and
 * playSound creates short-lived instances for feedback sounds.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public final class MediaPlayerCanvas extends Canvas implements Runnable, CommandListener, PlayerListener
{
	private static final Font   LARGE_FONT        = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE );
	private static final int    FONT_WIDTH        = LARGE_FONT.charWidth( '0' );
	private static final Command CMD_PLAY_OK      = new Command( Utils.getString( 0 ), Command.OK, 1 );
	private static final Command CMD_PLAY_CANCEL  = new Command( Utils.getString( 1 ), Command.BACK, 1 );

	/**
	 * Set when the player screen was dismissed with -6 while the track keeps running; while true,
	 * keyPressed ignores keys on media screens, new instances start with playing false and run
	 * does not show the canvas.
	 */
	public static boolean stopped;
	/**
	 * Set when the user closed or stopped playback; run then skips loading and the advance to the
	 * next playlist entry is suppressed.
	 */
	public static boolean userStopped;
	/**
	 * Serialises media loading: run sleeps in 100 ms steps while it is set, and the instance held
	 * in Settings.soundPlayer sets it while creating its player; releasePlayer and run's finally
	 * clear it.
	 */
	private static boolean loadingLock;

	private static final int DOUBLE_TAP_INTERVAL          = 1000;
	private static final int PLAYER_VOLUME_DEFAULT        = 20;
	private static final int FRM_VOLUME_MIN               = 0;
	private static final int FRM_VOLUME_MAX               = 100;
	/**
	 * Volume moves in steps of 20 percent, giving five levels that match the five bars drawn in
	 * paint, e.g. 60 fills bars 1 to 3.
	 */
	private static final int FRM_VOLUME_STEP              = PLAYER_VOLUME_DEFAULT; // %
	/**
	 * Static, so the level chosen on one player carries over to the next embedded player.
	 */
	private static       int volume                       = PLAYER_VOLUME_DEFAULT; // %

	private int screenWidth;
	private int screenHeight;

	// image rendu
	public Image image;
	/**
	 * Centre of the image on screen, because paint draws it with HCENTER | VCENTER; scrollX and
	 * scrollY keep it inside limits.
	 */
	private int offsetX;
	private int offsetY;
	private int halfImageWidth;
	private int imageWidth;
	private int halfImageHeight;
	private int imageHeight;

	/**
	 * Full screen switch postponed until the first paint; paint then re-measures the screen and
	 * repaints once.
	 */
	private boolean fullScreenRequested;

	// scrolling
	private boolean showingImage;
	private boolean showingMedia;
	private boolean videoMode;
	boolean         firstFrame;
	private int scrollStepX;
	private int scrollStepY;
	private boolean initialized;
	private StringBuffer labelBuffer;
	/**
	 * Touch targets rebuilt on every media paint, each as {x, y, width, height}: slot 0 is the
	 * elapsed-time text and slots 1 to 5 are the volume bars.
	 */
	private Object[] hitAreas;

	// screen navigation
	byte            pressCount;
	private boolean pointerDown;
	private int     dragStartX;
	private int     dragStartY;

	// media
	private        String          mediaUrl;
	private        String          fileName;

	private Player                 player;
	private VolumeControl          volumeControl;
	public  boolean                embedded;
	public  boolean                playing;

	private long startTime;
	private long pauseTime;
	private int  leftSoftkeyText;
	private int  rightSoftkeyText;
	private int  softkeyPadding;

	/**
	 * Media time saved on pause; -1 means nothing to resume, which togglePause checks before
	 * restarting.
	 */
	private        long            mediaPosition;
	private        boolean         paused;
	/**
	 * Wall-clock time played before the pause, used to shift startTime on resume so the displayed
	 * clock continues instead of jumping.
	 */
	private        long            pausedElapsed;
	public static  String   []     playlist;
	public static  String          currentTrack;
	public static  int             playlistIndex;

	// debug
	private boolean keyInfoHidden;
	private String  eventName;
	private String  keyLabel;
	private int     keyCode;
	private int     keyAction;
	private Font    smallFont;
	private boolean keyDebugMode;
	private int     pressX;
	private int     pressY;
	private int     lastX;
	private int     lastY;
	
	/**
	 * Turns full screen on only where Utils.fullScreenSupported allows; a request to leave full
	 * screen is always passed on as false.
	 */
	public final void setFullScreenMode( boolean enabled )
	{
		super.setFullScreenMode( enabled && Utils.fullScreenSupported );
	}

	/**
	 * Image viewer: loads the picture, caches its size, and either switches to full screen now or
	 * defers it to the first paint when Utils.deferFullScreen is set or Utils.platform is 2.
	 */
	public MediaPlayerCanvas( FileAccess picture )
	{
		Utils.collectGarbage();
		image = Utils.loadImage( picture );
		Browser.mainCanvas.refreshTab( false, Browser.mainCanvas.currentTab );
		updateImageSize();

		fullScreenRequested = Utils.deferFullScreen || Utils.platform == 2;
		if( !fullScreenRequested )
			if( Utils.fullScreenSupported )
				setFullScreenMode( true );

		showingImage = true;
		videoMode = false;
		showingMedia = false;
		keyDebugMode = false;
	}

	public final void paint( Graphics g )
	{
		// Deferred full screen is applied here, once the canvas is on display.
		if( fullScreenRequested )
			if( showingImage || showingMedia || videoMode )
				if( Utils.fullScreenSupported )
					setFullScreenMode( true );

		// Any failure while painting is swallowed, leaving the frame as far as it got.
		try
		{
			// si image unique
			if( showingImage )
			{
				// Screen size and starting offsets are measured lazily on the first paint of an
				// image.
				if( !initialized )
				{
					updateLayout();
					initialized = true;
				}
	
				// si ça déconne avec l'image
				if( image == null )
					Utils.show( Browser.mainCanvas );
				else
				{
					// Background is cleared to white so areas outside a smaller or scrolled image
					// are blank.
					g.setColor( 0xffffff );
					g.fillRect( 0, 0, g.getClipWidth(), g.getClipHeight() );
					g.drawImage( image, offsetX, offsetY, Graphics.HCENTER | Graphics.VCENTER );
				}
			}
			else if( showingMedia && !videoMode )
			{
				// s'il s'affiche déjà
				if( playing )
				{
					int labelHeight;
					int top;
					int w;

					// si première
					if( firstFrame )
						Gui.drawBackground( g );

					// The panel starts a quarter down the screen and is five text lines tall plus
					// one pixel; Gui.drawBackground runs only while firstFrame is set, and
					// firstFrame is cleared right after the frame is drawn.
					top = screenHeight >> 2;

					labelHeight = Utils.fontHeight( Font.STYLE_PLAIN );
					Gui.drawFrame( g, top, screenWidth - 10, ( labelHeight * 5 ) + 1, firstFrame );
					firstFrame = false;
					
					g.setColor( Utils.colors[7] );
					g.fillRect( 6, top++, screenWidth - 12, labelHeight );

					// libellé
					g.setColor( 0 );
					Utils.drawText( g, Font.STYLE_PLAIN, Utils.fitText( fileName, screenWidth - 14, true ), screenWidth >> 1, top += labelHeight, Graphics.HCENTER | Graphics.TOP );
					// w here is the baseline of the volume bars, four label heights below the
					// title; bar vol is vol*4 pixels tall, so bar 5 is 20 pixels, and a bar is
					// filled while volume/20 reaches its index.
					w = top + ( labelHeight << 2 );

					for( int vol = 1 ; vol <= 5 ; vol++ )
					{
						if( ( volume / FRM_VOLUME_STEP ) >= vol )
							Utils.fillGradient( g, 11, w - ( vol << 2 ) + 1, 10, vol << 2, Utils.colors[38], Utils.colors[39] );

						g.setColor( Utils.colors[26] );
						g.drawRect( 10, w - ( vol << 2 ), 10, vol << 2 );
						hitAreas[vol] = new int[]{10, w - ( vol << 2 ), 10, vol << 2};
					}

					g.setColor( 0 );
					top += labelHeight;

					String text;
					// Elapsed time is wall-clock time since startTime; when paused the clock is
					// frozen at pauseTime and prefixed with bars, and with no running player a
					// placeholder is shown.
					if( player != null && player.getState() == Player.STARTED )
						text = Utils.formatTime( System.currentTimeMillis() - startTime );
					else if( player != null && player.getState() == Player.PREFETCHED && paused )
						text = Utils.concat( "|| ", Utils.formatTime( pauseTime - startTime ) );
					else
						text = "--.--.--";

					Utils.drawText( g, Font.STYLE_BOLD, text, screenWidth >> 1, top += labelHeight, Graphics.HCENTER | Graphics.TOP );
					w = Utils.textWidth( Font.STYLE_BOLD, text.toCharArray() );
					hitAreas[0] = new int[]{( screenWidth >> 1 ) - ( w >> 1 ), top, w, Utils.fontHeight( Font.STYLE_BOLD )};

					if( playlist != null )
					{
						labelBuffer.setLength( 0 );
						// Position is 1-based: playlistIndex 0 in a list of 5 shows 1/5, drawn
						// right-aligned but never left of x = 25.
						text = labelBuffer.append( playlistIndex + 1 ).append( '/' ).append( playlist.length ).toString();
						w = Utils.textWidth( Font.STYLE_BOLD, text.toCharArray() );
						Utils.drawText( g, Font.STYLE_PLAIN, text, Utils.max( screenWidth - 10 - w, 25 ), top += labelHeight, Graphics.LEFT | Graphics.TOP );
						labelBuffer.setLength( 0 );
					}

					Browser.mainCanvas.drawSoftkeys( g, leftSoftkeyText, rightSoftkeyText, softkeyPadding );
				}
				else
				{
					// Not playing means the player screen is no longer wanted, so memory is
					// collected and the browser screen shown.
					Utils.collectGarbage();
					Utils.show( Browser.mainCanvas );
				}
			}
			else if( videoMode )
			{
				// si la vidéo est déjà affichée
				if( playing )
				{
					// Video frames are drawn by the VideoControl set up in run; this branch only
					// clears the screen once and clears playing so later paints draw nothing.
					if( firstFrame )
					{
						g.setColor( 0xffffff );
						g.fillRect( 0, 0, screenWidth, screenHeight );
					}
					
					playing = false;
				}
			}
		
			// Key test screen, drawn over everything else; key details appear only after the first
			// key or tap.
			if( keyDebugMode )
			{
				int lineHeight;
				int top;

				g.setColor( 0xffffff );
				g.fillRect( 0, 0, getWidth(), getHeight() );
				g.setColor( 0 );
				g.setFont( smallFont );
				lineHeight = smallFont.getHeight();

				g.drawString( Utils.concat
				( 
					"Press any key ",
					( this.hasPointerEvents() ? "or tap on screen" : "" ),
					"..." 
				), 5, 5, Graphics.LEFT | Graphics.TOP);
				top = 5 + ( lineHeight + 5 );

				if( !keyInfoHidden )
				{
					g.drawString( Utils.concat( "Keycode: ", String.valueOf(keyCode)), 5, top, Graphics.LEFT | Graphics.TOP);
					top += lineHeight;
					g.drawString( Utils.concat( "Label: ", keyLabel), 5, top, Graphics.LEFT | Graphics.TOP);
					top += lineHeight;
					g.drawString( Utils.concat( "Action: ", String.valueOf(this.keyAction)), 5, top, Graphics.LEFT | Graphics.TOP);
					top += lineHeight + 5;
					g.drawString( Utils.concat( "Event: ", eventName), 5, top, Graphics.LEFT | Graphics.TOP);
					top += lineHeight + 10;

					if( this.hasPointerEvents() )
						g.drawString( Utils.concat( String.valueOf(pressX), ";", String.valueOf(pressY), " : ", String.valueOf(lastX), ";", String.valueOf(lastY)), 5, top, Graphics.LEFT | Graphics.TOP);
					else
						g.drawString( "-no pointer events...", 5, top, Graphics.LEFT | Graphics.TOP);
				}

				g.drawString( Utils.concat( "Press 0 ", ( this.hasPointerEvents() ? "or double tap " : "" ), "to quit." ), 5, top + ( lineHeight + 5 ), Graphics.LEFT | Graphics.TOP);
			}
			
			// After the deferred switch the canvas size has changed, so layout is re-measured and
			// another paint requested.
			if( fullScreenRequested )
			{
				fullScreenRequested = false;
				updateLayout();
				repaint();
			}

		}
		catch( Throwable ignored )
		{
		}
		
	}

	/**
	 * Recomputes screen size and scroll steps of one sixth of each dimension (e.g. 40 px on a 240
	 * px width), and recentres the image.
	 */
	private void updateLayout()
	{
		screenWidth = getWidth();
		screenHeight = getHeight();
		scrollStepX = screenWidth / 6;
		scrollStepY = screenHeight / 6;
		offsetX = screenWidth >> 1;
		offsetY = screenHeight >> 1;
	}

	/**
	 * Caches full and half image sizes used by the scroll limits; a null image keeps the previous
	 * values.
	 */
	private void updateImageSize()
	{
		if( image != null )
		{
			imageWidth = image.getWidth();
			halfImageWidth = imageWidth >> 1;
			imageHeight = image.getHeight();
			halfImageHeight = imageHeight >> 1;
		}
	}

	/**
	 * Moves the image centre and clamps it to [screenWidth - halfImageWidth, halfImageWidth], so
	 * an image edge never leaves the screen edge. Example: screen 240, image 600 (half 300):
	 * moving left stops at offsetX 300 with the left edge at 0, moving right stops at -60 with the
	 * right edge at 240. Key and drag callers scroll only when the image is wider than the screen.
	 */
	private void scrollX( int delta )
	{
		offsetX += delta;
		if( delta > 0 )
		{
			if( ( offsetX - halfImageWidth ) > 0 )
				offsetX = halfImageWidth;
		}
		else
		{
			if( offsetX + halfImageWidth < screenWidth )
				offsetX = screenWidth - halfImageWidth;
		}
	}

	/**
	 * Vertical counterpart of scrollX with the same clamping against screenHeight and
	 * halfImageHeight.
	 */
	private void scrollY( int delta )
	{
		offsetY += delta;
		if( delta > 0 )
		{
			if( ( offsetY - halfImageHeight ) > 0 )
				offsetY = halfImageHeight;
		}
		else
		{
			if( offsetY + halfImageHeight < screenHeight )
				offsetY = screenHeight - halfImageHeight;
		}
	}

	/**
	 * Image key handling: arrows scroll by one step only along an axis where the image is larger
	 * than the screen, and fire recentres. Every other mapped action frees the image and returns
	 * to the browser, except 42, which rescales the image to the screen; pointerPressed passes 42
	 * as the key code on a double tap.
	 */
	private void handleAction( int keyCode )
	{
		int action = Browser.mainCanvas.mapKeyCode( keyCode );

		switch( action )
		{
			case Canvas.UP:
				if( screenHeight >= imageHeight )
					return;
				scrollY( scrollStepY );
			break;

			case Canvas.DOWN:
				if( screenHeight >= imageHeight )
					return;
				scrollY( -scrollStepY );
			break;

			case Canvas.LEFT:
				if( screenWidth >= imageWidth )
					return;
				scrollX( scrollStepX );
			break;

			case Canvas.RIGHT:
				if( screenWidth >= imageWidth )
					return;
				scrollX( -scrollStepX );
			break;

			case Canvas.FIRE:
				offsetX = screenWidth >> 1;
				offsetY = screenHeight >> 1;
			break;

			case -6:
			case -7:
			default:
				if( action != 42 )
				{
					// libère l'image et revient au navigateur
					image = null;
					Utils.show( Browser.mainCanvas );
					break;
				}

				updateLayout();

				// recalcule de l'image à la taille de l'écran
				try
				{
					// Aspect ratio is kept in thousandths: a 240x320 portrait image on a 300 px
					// tall screen gives ratio 320000/240 = 1333 and new width 300000/1333 = 225;
					// square and landscape images fit the width instead. Any failure keeps the old
					// image and only collects garbage.
					int h = image.getHeight();
					int w = image.getWidth();
					int newHeight;
					int newWidth;

					// si verticale
					if( h > w )
					{
						newHeight = getHeight();
						newWidth = newHeight * 1000 / ( ( h * 1000 ) / w );
					}
					// l'inverse
					else
					{
						newWidth = getWidth();
						newHeight = newWidth * 1000 / ( ( w * 1000 ) / h );
					}

					image = Utils.scaleImage( image, 0, newHeight, newWidth, false );

					// reset image params
					updateImageSize();
				}
				catch( Throwable exc )
				{
					Utils.collectGarbage();
				}
		}
		
		repaint();
	}

	/**
	 * On media screens keys are ignored once stopped is set. Images go to handleAction. While a
	 * player is started or paused, up and down change volume in 20 percent steps within 0 to 100,
	 * fire or -5 toggle pause, and left and right move through the current tab's playlist.
	 */
	public final void keyPressed(int code)
	{
		// si fermeture oeuvre, alors on ne peut contrôler le volume etc
		if( ( !showingMedia && !videoMode ) || !stopped )
		{
			Utils.registerActivity();
			
			int action = Browser.mainCanvas.remapAction( Browser.mainCanvas.mapKeyCode( code ) );
			Browser.mainCanvas.keyPressTime = -1;
			
			// si c'est une image
			if( showingImage )
				handleAction( code );
			// si in progress
			else if( (showingMedia || videoMode) && ( player != null || action == -6 || action == -7 ) )
			{
				// on lance/relance la musique
				if( player != null && ( player.getState() == Player.STARTED || ( player.getState() == Player.PREFETCHED && paused ) ) )
				{
					// haut : volume +
					if( action == Canvas.UP && volumeControl != null )
					{
						volumeControl.setMute( false );
						// With volume at 80 one press gives 100; at 100 the level stays, though
						// the mute is still lifted.
						if( volume <= ( FRM_VOLUME_MAX - FRM_VOLUME_STEP ) )
							volumeControl.setLevel( volume += FRM_VOLUME_STEP );
					}
					// bas : volume -
					else if( action == Canvas.DOWN && volumeControl != null )
					{
						volumeControl.setMute( false );
						if( volume >= ( FRM_VOLUME_MIN + FRM_VOLUME_STEP ) )
							volumeControl.setLevel( volume -= FRM_VOLUME_STEP );
					}
					// pause
					else if( action == Canvas.FIRE || action == -5 )
						togglePause();
					else if( action == Canvas.LEFT )
						Utils.playlists[Browser.mainCanvas.currentTab.index].previous();
					else if( action == Canvas.RIGHT )
						Utils.playlists[Browser.mainCanvas.currentTab.index].next();
					
					repaint();                    
				}	

				// touches programmables : fermeture du lecteur
				if( action == -6 || action == -7 )
				{
					// on libère le player
					if( videoMode )
					{
						// Video: -6 and -7 both stop playback, drop the playlist and return to the
						// browser.
						userStopped = true;
						playlist = null;

						releasePlayer();
						
						if( Gui.isPlayerDisplayed() )
						{
							Utils.show( Browser.mainCanvas );
							Browser.mainCanvas.repaint();
						}
						return;
					}
					else
					{
						// Audio: both keys leave the player screen; -7 also stops the track and
						// drops the playlist, while -6 keeps it playing and sets stopped, so later
						// keys on this screen are ignored.
						if( Gui.isPlayerDisplayed() )
						{
							Utils.show( Browser.mainCanvas );
							Browser.mainCanvas.repaint();
						}
							
						// on arrête la piste
						if( action == -7 )
						{
							userStopped = true;
							playlist = null;
							releasePlayer();
						}
						// on stoppe l'affichage
						Browser.mainCanvas.hidePlayer();
						playing = false;
						stopped = ( action == -6 );
						Utils.collectGarbage();
					}
				} 
			}
		
			// In the key test screen key 0 quits; other keys are recorded and shown.
			if( keyDebugMode )
			{
				if( code == KEY_NUM0 )
				{
					Utils.show( Browser.mainCanvas );
					return;
				}
				
				eventName = "pressed"; 
				recordKey( code );
				repaint();
			}
			
		}
	}

	/**
	 * Outside the test screen, release only resets the browser's press timestamp.
	 */
	public final void keyReleased( int code )
	{
		if( keyDebugMode )
		{
			eventName = "released"; 
			recordKey( code );
			repaint();
		}
		else
		{
			Browser.mainCanvas.keyPressTime = -1;
		}
	}

	/**
	 * A tap in the softkey strip at the bottom acts like the -6 key; taps then reach media
	 * controls or feed drag and double-tap handling.
	 */
	public final void pointerPressed( int x, int y )
	{
		if( showingImage || showingMedia )
			if( y > getHeight() - Gui.softkeyHeight )
				keyPressed( -6 );

		pressX = x;
		pressY = y;
		lastX = x;
		lastY = y;
		
		if( keyDebugMode )
		{
			keyInfoHidden = false;
			repaint();
		}
		
		// Only a media screen built by the URL constructor has six hit areas; a tap on the time
		// text is routed into keyPressed with Canvas.FIRE as the key code.
		if( showingMedia && hitAreas != null && hitAreas.length == 6 )
		{
			// pause / reprise
			if( Utils.contains( x, y, (int[])hitAreas[0] ) )
			{
				keyPressed( Canvas.FIRE );
				return;
			}

			for( int vol = 1 ; volumeControl != null && vol <= 5 ; vol++ )
			{
				if( Utils.contains( x, y, (int[])hitAreas[vol] ) )
				{
					// la première barre coupe le son si le volume y est déjà
					if( volume == ( vol * FRM_VOLUME_STEP ) && ( volume = vol * FRM_VOLUME_STEP ) == FRM_VOLUME_STEP )
						volumeControl.setLevel( volume = 0 );
					else
						volumeControl.setLevel( volume = vol * FRM_VOLUME_STEP );

					return;
				}
			}
		}

		if( showingImage || keyDebugMode )
		{
			if( !pointerDown )
			{
				dragStartX = x;
				dragStartY = y;
				pointerDown = true;
			}
	
			// 1ère fois
			if( pressCount++ == 0 )
			{
				Browser.mainCanvas.keyTask = new KeyTask( 37 );
				Browser.mainCanvas.timer.schedule( Browser.mainCanvas.keyTask, DOUBLE_TAP_INTERVAL );
			}
			else if( pressCount == 2 )
			{
				if( keyDebugMode == false )
					handleAction( 42 );
				else
					Utils.show( Browser.mainCanvas );

				pressCount = 0;
			}
		}
	}

	/**
	 * Ends a drag so the next press records a new start point.
	 */
	public final void pointerReleased( int x, int y )
	{
		pointerDown = false;
		lastX = x;
		lastY = y;
		
		if( keyDebugMode )
			repaint();
	}

	public final void pointerDragged( int x, int y )
	{
		lastX = x;
		lastY = y;

		if( keyDebugMode )
		{
			repaint();
			return;
		}

		// Scrolls by the movement since the last drag event, along each axis only where the image
		// exceeds the screen; the start point then moves to the current position so each event
		// applies only its own delta, e.g. dragging from x 100 to 70 scrolls by -30.
		if( pointerDown )
		{
			if( ( dragStartX > x ) && ( screenWidth < imageWidth ) )
				scrollX( -( dragStartX - x ) );
			else if( ( x > dragStartX ) && ( screenWidth < imageWidth ) )
				scrollX( x - dragStartX );

			if( ( dragStartY > y ) && ( screenHeight < imageHeight ) )
				scrollY( -( dragStartY - y ) );
			else if( ( y > dragStartY ) && ( screenHeight < imageHeight ) )
				scrollY( y - dragStartY );

			dragStartX = x;
			dragStartY = y;

			repaint();
		}
	}

	/**
	 * Only in video mode, or when called with no command, is a command treated as the -6 close
	 * key; otherwise commands do nothing.
	 */
	public final void commandAction(Command cmd, Displayable d)
	{
		// si annulation en mode vidéo, on arrête le chargement, sinon on ne fait rien
		if( videoMode || cmd == null )
			// fermeture pseudo-touche -6
			keyPressed( -6 );
	}

	/**
	 * Media player: a URL shorter than 4 characters leaves the instance unused and starts no
	 * thread. The file name is the text after the last '/', or the whole URL when there is none,
	 * and it also decides video mode. Embedded instances are displayed players; non-embedded ones
	 * are feedback sounds.
	 */
	public MediaPlayerCanvas( boolean fullScreen, String url, boolean embedded )
	{
		if( url != null && url.length() >= 4 )
		{
			// si c'est un media affiché
			if( embedded )
			{
				fullScreenRequested = fullScreen;
				
				if( !fullScreen )
					if( Utils.fullScreenSupported )
						setFullScreenMode( true );
			}

			if( embedded )
				updateLayout();

			mediaUrl = url;
			fileName = mediaUrl.substring( mediaUrl.lastIndexOf( '/' ) + 1 );

			showingMedia = true;
			videoMode = MediaManager.isVideo( fileName );
			showingImage = false;
			keyDebugMode = false;

			player = null;
			playing = embedded;
			this.embedded = embedded;
			if( stopped )
				playing = false;

			leftSoftkeyText = 61;
			rightSoftkeyText = 62;
			softkeyPadding = 3;
			userStopped = false;
			hitAreas = new Object[6];
			labelBuffer = new StringBuffer();

			// a feedback sound is the sound player before its thread looks
			if( !embedded )
				Settings.soundPlayer = this;
	
			Utils.startThread( this );
		}
	}

	/**
	 * Loads and plays the media on its own thread, then waits. A return from inside the try, as
	 * for an unknown extension, still runs the finally but skips the auto-advance at the end.
	 */
	public final void run()
	{
		String mimeType = null;
		String err = "";

		// userStopped set before the thread got here cancels loading.
		if( userStopped )
		{
			playlist = null;
		}
		else
			try
			{
				// assigne le statut prioritaire
				while( loadingLock )
					Thread.sleep( 100 );

	
				try
				{
					if( this == Settings.soundPlayer )
						loadingLock = true;

					// libère le média en cours
					releasePlayer();

					// On device type 4 the URL is never handed to Manager directly; the fallback
					// below opens it through the playlist stream instead.
					if( Utils.deviceType == 4 )
						throw new Exception();
					else
					{
						player = Manager.createPlayer( mediaUrl );
					}
				
				}
				catch( Exception err2 )
				{	
					if( mediaUrl.startsWith("seq://") )
					{
						mimeType = "audio/x-tone-seq";
					}
					else
					{
						// exception
						err = err2.toString();

						// media support
						String extension = Utils.toLowerCase( fileName );

						if( extension.endsWith( ".wav" ) || extension.endsWith( ".wave" ) )
							mimeType = "audio/x-wav";
						else if( extension.endsWith( ".mp3" ) )
							mimeType = "audio/mpeg";
						else if( extension.endsWith( ".mid" ) || extension.endsWith( ".midi" ) || extension.endsWith( ".kar" ) )
							mimeType = "audio/midi";
						else if( extension.endsWith( ".amr" ) )
							mimeType = "audio/amr";
						else if( extension.endsWith( ".mmf" ) )
							mimeType = "audio/mmf";
						else if( extension.endsWith( ".imy" ) )
							mimeType = "audio/imy";
						else if( extension.endsWith( ".bas" ) )
							mimeType = "audio/bas";
						else if( extension.endsWith( ".m4a" ) )
							mimeType = "audio/x-m4a";
						else if( extension.endsWith( ".aac" ) )
							mimeType = "audio/x-aac";
						else if( extension.endsWith( ".jts" ) )
							mimeType = "audio/x-tone-seq";
						else if( extension.endsWith( ".3gp" ) )
							mimeType = "video/3gpp";
						else if( extension.endsWith( ".mpg" ) || extension.endsWith( ".mp4" ) )
							mimeType = "video/mp4";
						else
							return;

						// libère à nouveau pour lancer la bonne piste
						releasePlayer();
				
						Utils.playlists[Browser.mainCanvas.currentTab.index].load( mediaUrl.substring( 8 ) );
					}

					if( "audio/x-tone-seq".equals( mimeType ) )
					{
						player = Manager.createPlayer( "device://tone" );
					}
					else
						player = Manager.createPlayer( Utils.playlists[Browser.mainCanvas.currentTab.index].stream, mimeType );
				}

				if( player != null )
					player.realize();

				if( player != null )
					player.addPlayerListener( this );

				if( "audio/x-tone-seq".equals( mimeType ) )
				{
					ToneControl tone = (ToneControl)player.getControl( "ToneControl" );

					if( mediaUrl.startsWith( "seq://" ) )
						tone.setSequence( Utils.parseToneSequence( mediaUrl.substring( 6 ) ) );
				}

				playing = true;
				firstFrame = true;
				
				// si video, l'image va s'afficher
				if( embedded && videoMode )
					if( player != null )
					{
						// affiche le player
						VideoControl video = (VideoControl)player.getControl( "VideoControl" );

						if( video != null )
							video.initDisplayMode( VideoControl.USE_DIRECT_VIDEO, this );
					}

				// active le volume ici
				if( player != null )
					volumeControl = (VolumeControl)player.getControl( "VolumeControl" );

				// volumes sur le player et écouteur
				if( volumeControl != null )
					if( !embedded )
						volumeControl.setLevel( Settings.soundVolume );
					else
						volumeControl.setLevel( volume );

				startTime = System.currentTimeMillis();

				// affiche le lecteur
				if( embedded && playing && !stopped )
				{
					Utils.show( this );
					repaint();
				}
				
				// précharge le média
				try
				{
					// A failed prefetch is ignored; start is still attempted and its failure lands
					// in the outer catch.
					player.prefetch();
				}
				catch( MediaException iggy ) {}

				// démarre le média
				if( player != null )
					player.start();
				
				// attend la fin de la lecture
				while( true )
				{
					// si on peut se réafficher
					if( embedded && playing && !videoMode && !stopped )
						repaint();

					// read once: the end of media releases the player on the listener's thread
					Player current = player;

					// tant que le média joue ou est en pause
					if( current != null && ( current.getState() == Player.STARTED || ( current.getState() == Player.PREFETCHED && paused ) ) )
					{
						try
						{
							Thread.sleep( 250 );
						}
						catch( Exception exc ) {}
					}
					else
						break;
				}
			}
			catch( Throwable e )
			{
				// the player that failed is closed, embedded or not
				releasePlayer();

				// si pb d'incompatibilité on ajoute une ligne au warning
				err = Utils.concat( err, ">>", e.toString() );

				// Errors whose text contains unsupported get two explanatory strings prepended.
				if( err.toLowerCase().indexOf( "unsupported" ) != -1 )
					err = Utils.concat( Utils.getString( 743 ), "\n", Utils.getString( 745 ), err );

				// affiche le message
				Gui.showMessage( err );
			}
			finally
			{
				// Cleanup for every outcome: embedded players only report that playback ended,
				// leaving release to the end-of-media event or the close keys, while feedback
				// sounds are released here.
				playing = false;
				Utils.setBusy( null );

				if( embedded )
				{
					MediaManager.setPlaying( false );
				}
				else
					releasePlayer();

				// libère le statut prioritaire
				if( this == Settings.soundPlayer )
					loadingLock = false;
			}

		// After an embedded track ends with auto-play on, the browser is told and the tab's
		// playlist moves on, unless there is no playlist or the user stopped playback.
		if( playlist != null )
			if( !userStopped )
				if( embedded )
					if( Utils.autoPlayNext )
					{
						Browser.mainCanvas.onTrackFinished();
						Utils.playlists[Browser.mainCanvas.currentTab.index].next();
					}
	}

	/**
	 * Walks the player down its states: each if sees the state left by the one before, so a
	 * started player is stopped, deallocated and closed in one call. Synchronized because the run
	 * thread, key handlers, playSound and the listener all call it. Resetting mediaPosition and
	 * paused stops a later resume of the released player.
	 */
	public final synchronized void releasePlayer()
	{
		try
		{
			// reset media
			if( player != null )
			{
				if( player.getState() == Player.STARTED )
					player.stop();
	
				if( player.getState() == Player.PREFETCHED )
					player.deallocate();
	
				if( player.getState() == Player.REALIZED || player.getState() == Player.UNREALIZED )
					player.close();
			}
		}
		catch( Exception e2 ) {}
			
		// libère le statut prioritaire
		if( this == Settings.soundPlayer )
			loadingLock = false;
	
		player = null;
		playing = false;
		mediaPosition = -1;
		paused = false;
	}	    

	/**
	 * Pauses a started player by stopping it and saving its media time and elapsed clock, or
	 * resumes a paused prefetched player at the saved media time; returns false when stop, seek or
	 * start throws, discarding the saved position.
	 */
	private boolean togglePause()
	{
		if( !paused )
		{
			// ne met en pause que si le média joue
			if( player != null && player.getState() == Player.STARTED )
			{
				// j'enregistre le dernier media time
				mediaPosition = player.getMediaTime();

				// je pause
				try
				{
					player.stop();
					pauseTime = System.currentTimeMillis();
					pausedElapsed = pauseTime - startTime;
				}
				catch( Throwable exc2 )
				{
					// reset media position
					mediaPosition = -1;
					return false;
				}

				paused = true;
			}
		}
		else
		{
			// vérifie la dernière position pour ne pas reprendre si simple chargement
			if( paused && player != null && player.getState() == Player.PREFETCHED && mediaPosition >= 0 )
			{
				// je dé pause
				paused = false;

				// postionne le media où il faut
				try
				{
					player.setMediaTime( mediaPosition );
					startTime = System.currentTimeMillis() - pausedElapsed;
					player.start();
				}
				catch( Throwable exc2 )
				{
					// reset media position
					mediaPosition = -1;
					return false;
				}
				
				// reset media position
				mediaPosition = -1;
			}		
		}

		return true;
	}
	
	/**
	 * The parameter player shadows the field, so the null check is on the reporting player. Volume
	 * changes are copied into the shared level only for embedded players. End of media releases
	 * the player, which nulls the field and ends run's wait loop.
	 */
	public final void playerUpdate( Player player, String event, Object data )
	{
		// si événement de volume et seul player à l'écoute
		if( event.equals( PlayerListener.VOLUME_CHANGED ) )
			if( embedded && volumeControl != null )
				if( player != null )
					volume = volumeControl.getLevel();

		if( event.equals( PlayerListener.END_OF_MEDIA ) )
			releasePlayer();
	}

	/**
	 * Keeps names that MediaManager classes as audio or, when audio is false, as video, in their
	 * original order; a null array throws NullPointerException at names.length.
	 */
	public static String [] filterFiles( String [] names, boolean audio )
	{
		Vector matches = new Vector( names.length );

		for (int n = 0; n < names.length; n++)
			if( ( audio && MediaManager.isAudio( names[n] ) ) || ( !audio && MediaManager.isVideo( names[n] ) ) )
				matches.addElement(names[n]);

		names = new String[matches.size()];
		matches.copyInto( names );

		return names;
	}

	/**
	 * Plays a feedback sound chosen by Settings.soundType and good: type 1 a tone via
	 * Manager.playTone, type 2 a tone sequence and type 4 a file, the last two through a new
	 * non-embedded instance. Any earlier feedback player is released first, even when the type
	 * matches none of these.
	 */
	public static void playSound( boolean good )
	{
		String s = null;

		// stop track
		if( Settings.soundPlayer != null ) 
			Settings.soundPlayer.releasePlayer();

		switch( Settings.soundType )
		{
			case 1 :
			{
				s = good ? Settings.goodTone : Settings.badTone;
				break;
			}

			case 2 :
			{
				s = good ? Settings.goodSequence : Settings.badSequence;
				break;
			}

			case 4 :
			{
				s = good ? Settings.goodFile : Settings.badFile;
				break;
			}
    	}

    	try
		{
			switch( Settings.soundType )
			{
				case 1 :
				{
					// The tone text is split at its first comma into two numbers for
					// Manager.playTone, parsed with 90 and 500 as the second argument of
					// Utils.parseInt; with no comma substring throws and the exception is
					// swallowed.
					int i = s.indexOf(',');
			
					Manager.playTone( Utils.parseInt( s.substring( 0, i ), 90 ), Utils.parseInt( s.substring( i + 1 ), 500 ), Settings.soundVolume );
					break;
				}
			
				case 2 :
				{
					Settings.soundPlayer = new MediaPlayerCanvas( Utils.deferFullScreen, Utils.concat( "seq://", s ), false );
					break;
				}

				case 4 :
				{
					Settings.soundPlayer = new MediaPlayerCanvas( Utils.deferFullScreen, s.startsWith( "file:///" ) ? s : Utils.concat( "file:///", s ), false );
					break;
				}
			}
		}
		catch( Exception ignored )
		{
		}
	}

	/**
	 * Key test screen: key details stay hidden until the first event arrives.
	 */
	public MediaPlayerCanvas() // écran de test des touches
	{
		keyInfoHidden = true;

		keyDebugMode = true;
		eventName = "";
		keyLabel = "";
		keyCode = 0;
		keyAction = 0;
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		
		videoMode = false;
		showingMedia = false;
		showingImage = false;
	}
	
	/**
	 * Returns the game action for a key, or the raw key code when there is none or getGameAction
	 * rejects the code with IllegalArgumentException.
	 */
	private int resolveGameAction(int keyCode)
	{
		int action = 0;
		
		try
		{
			action = getGameAction(keyCode);
		}
		catch( IllegalArgumentException exc ) {}

		if( action != 0 ) return action;
		
		return keyCode;
	}
	
	/**
	 * Returns <unknown> instead of letting the platform's exception for an invalid code escape.
	 */
	public final String getKeyName( int keyCode)
	{
		try
		{
			return super.getKeyName( keyCode );
		}
		catch( Exception exc )
		{
			return "<unknown>";
		}
	}
	
	/**
	 * Stores what the test screen shows for a key event and makes the details visible.
	 */
	private void recordKey(int keyCode)
	{
		keyInfoHidden = false;

		this.keyCode = keyCode;
		keyAction = resolveGameAction(keyCode);
		keyLabel = Browser.mainCanvas.getKeyLabel(keyCode);
	}
	
	/**
	 * Repeats only matter on the test screen.
	 */
	public final void keyRepeated(int keyCode)
	{
		if (keyDebugMode)
		{
			eventName = "repeated";
			recordKey(keyCode);
			repaint();
		}
	}
}
