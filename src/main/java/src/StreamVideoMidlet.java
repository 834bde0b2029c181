package src;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.StreamFetcher;
import unnamed.VideoCanvas;

public class StreamVideoMidlet extends MIDlet {
	public Display display ; 
	public static StreamVideoMidlet instance;
	public VideoCanvas canvas;
	
	public StreamFetcher fetcher;
	
	public void startApp() {
	    instance = this;
		display = Display.getDisplay( this );
		if (canvas == null) { // startApp comes again on resume; the screen stays
			canvas = new VideoCanvas(this);
			display.setCurrent(canvas);	
		}
		
	}

	public void pauseApp() {

	}
	
	/**
	 * Destroy must cleanup everything not handled by the garbage collector.  In
	 * this case there is nothing to cleanup.
	 */
	
	public void destroyApp(boolean unconditional) {

	}

	/**
	 * Destroys and exits the application.
	 */
	public void exitApp(){
		try{
			destroyApp(false);
		}catch(Exception e){
			e.printStackTrace();
		}
		notifyDestroyed();
	}
	
}
