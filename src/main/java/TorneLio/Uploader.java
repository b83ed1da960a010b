/*
 * Sends one finished run's data to the score server as a single HTTP GET whose values travel as
 * request headers, and writes progress lines into the given form. The caller builds it with the
 * shared BenchmarkData and a URL, and runs it on its own thread through run, because the
 * connection calls block. Reading the response code sends the request; any body is read and
 * discarded. The stream and connection are closed in the finally block.
 */
package TorneLio;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Form;

public class Uploader implements Runnable {
	
    private BenchmarkData data;
    private Form uploadForm;
    private String url;
    
	public Uploader(BenchmarkData data, Form uploadForm, String url) {
		this.uploadForm = uploadForm;
		this.data = data;
		this.url = url;
	}
	
		
	// uploading the results:
    public void upload() {
    	// Empty prefix, so a null system property is sent as the text "null" instead of being
    	// passed as null.
    	String value = "";
    	
        HttpConnection hc = null;
        InputStream fdin = null ;
        uploadForm.append("Establishing connection with www.scoreboard.example...\n");
        try {

            hc = (HttpConnection)Connector.open(url);             
        
            //Getting the response code will open the connection,
            //send the request, and read the HTTP response headers.
            hc.setRequestMethod("GET");

    		//adding all data in the property:
    		hc.setRequestProperty("X_JB_JBENCHMARK", String.valueOf(data.totalScore));
    		// One header per test, named from headerNames in the same order as scores.
    		for (int i=0;i<data.testCount;i++) {
    			hc.setRequestProperty(data.headerNames[i], String.valueOf(data.scores[i]));
    		}
    		
    		hc.setRequestProperty("X_JB_MICROEDITION_CONFIGURATION", value +System.getProperty("microedition.configuration"));
    		hc.setRequestProperty("X_JB_MICROEDITION_PROFILES", value + System.getProperty("microedition.profiles"));
    		hc.setRequestProperty("X_JB_MICROEDITION_PLATFORM", value + System.getProperty("microedition.platform"));
    		hc.setRequestProperty("X_JB_MICROEDITION_ENCODING", value + System.getProperty("microedition.encoding"));
    		hc.setRequestProperty("X_JB_MICROEDITION_LOCALE", value + System.getProperty("microedition.locale"));
    		hc.setRequestProperty("X_JB_DEVICE", data.deviceName);
    		hc.setRequestProperty("X_JB_FULLCANVAS_WIDTH", String.valueOf(data.fullCanvasWidth));
    		hc.setRequestProperty("X_JB_FULLCANVAS_HEIGHT", String.valueOf(data.fullCanvasHeight));
    		hc.setRequestProperty("X_JB_CANVAS_WIDTH", String.valueOf(data.canvasWidth));
    		hc.setRequestProperty("X_JB_CANVAS_HEIGHT", String.valueOf(data.canvasHeight));
    		hc.setRequestProperty("X_JB_ISCOLOR", String.valueOf(data.isColor));
    		hc.setRequestProperty("X_JB_ISDOUBLEBUFFERED", String.valueOf(data.doubleBuffered));
    		hc.setRequestProperty("X_JB_NUMBEROFCOLORS", String.valueOf(data.numColors));
    		hc.setRequestProperty("X_JB_NUMBEROFTESTS", String.valueOf(data.testCount));
    		hc.setRequestProperty("X_JB_VERSION", String.valueOf(data.version));

    		hc.setRequestProperty("X_JB_ISJPEG", String.valueOf(data.jpegSupport));
      		hc.setRequestProperty("X_JB_ALPHALEVELS", String.valueOf(data.alphaLevels));


    		// Memory figures are read at upload time, so they may differ from those on the results
    		// page.
    		hc.setRequestProperty("X_JB_TOTAL_MEMORY", String.valueOf(Runtime.getRuntime().totalMemory()));
    		hc.setRequestProperty("X_JB_FREE_MEMORY", String.valueOf(Runtime.getRuntime().freeMemory()));
    			


        // The request is sent here; a status other than 200 OK is reported as a failure without
        // reading a body.
        if (hc.getResponseCode()==HttpConnection.HTTP_OK) {
        	uploadForm.append("Connected, sending data...\n");
        	fdin = hc.openInputStream();
        
            // getLength returns -1 when the server gives no length, and the body is then left
            // unread; the bytes that are read are not used.
            int fileLen = (int) hc.getLength();
            if (fileLen>0) {
                byte buf[] = new byte[fileLen];
                fdin.read(buf);
            } 
            uploadForm.append("Upload OK...\n");
        	uploadForm.append("Closing connection...\n");
	        uploadForm.append("Finished.\n");
        } else {
        	uploadForm.append("Sorry: uploading was not successful!\n");
        }
    }
    catch(IOException e) {
    	// Network failures land here, including a connection that Connector.open cannot make.
    	uploadForm.append("Sorry: uploading was not successful!\n");
        e.printStackTrace();
        }
    // a refused or failed upload closes its connection too
    finally {
        try {
            // The stream is closed before the connection; a close error is ignored.
            if(fdin!=null) fdin.close();
            if(hc!=null) hc.close();
        } catch(IOException e) {
        }
    }
    }

	public void run() {
			upload();
	}
    
}
