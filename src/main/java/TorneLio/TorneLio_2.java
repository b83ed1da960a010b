/*
 * MIDlet that builds the welcome screen, starts runs and handles every command. Start or Restart
 * calls startBenchmark, which clears the scores and shows benchmarkCanvas. It then runs
 * benchmarkCanvas on its own thread if none is running, and starts a BenchmarkForm that waits for
 * that thread. The form later calls showResults, which turns mainForm into the results page. The
 * shared BenchmarkData holds the device facts read in the constructor, the scores, and the device
 * name the user types for Uploader. Upload is offered only after a finished run.
 */
package TorneLio;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class TorneLio_2 extends MIDlet implements CommandListener {
    
    b benchmarkCanvas;
	/**
	 * Replaced on each start; BenchmarkForm compares itself with this field to decide whether it
	 * still owns the run.
	 */
	BenchmarkForm progressForm;
    Form mainForm;
    
	Display display = Display.getDisplay(this);
	
    // commands
	Command exitCommand;
	Command restartCommand;
	Command uploadCommand;
	Command uploadResultCommand;
	Command helpCommand;
	Command aboutCommand;
    Command backCommand;    
    Command startCommand;
    
    // input TextField for device name
    TextField deviceNameField;
    
    // the measured data
    BenchmarkData data;
    
    // threads
    Thread thread;
    Thread progressThread;
    
    
    /**
     * Resets each score and benchmarkCanvas.m flag for testCount tests, records the start time,
     * and launches the threads. thread is created only when it is null. A Restart while the core
     * still runs therefore keeps that thread: the new BenchmarkForm joins the same thread, and the
     * older form returns once it sees it was replaced. showResults and quit clear thread, so the
     * next Start creates a fresh one.
     */
    public void startBenchmark() {
			display.setCurrent(benchmarkCanvas);
            for (int i = 0; i < data.testCount; i++) {
                data.scores[i] = 0;
                benchmarkCanvas.m[i]=false;
            }
            data.totalScore = 0;
            data.finished = false;
            benchmarkCanvas.testStart = System.currentTimeMillis();
            benchmarkCanvas.goto_ = 0;
            benchmarkCanvas.for_ = 0;
            
            
            // Dropping the old references does not stop the old threads; an older BenchmarkForm
            // still waiting in join returns on its own check.
            if(progressThread != null) {
	    		progressThread = null;
            }
            if(progressForm != null) {
	    		progressForm = null;
            }
            
            // running the benchmark core in separat thread
            if (thread == null) {
                thread = new Thread(benchmarkCanvas);
                thread.start();
            }
            
            // running GUI (showing progress) in separate thread,
            // which waits for the benchmark core thread to finish
            
            progressForm = new BenchmarkForm("", this, thread);
            progressThread = new Thread(progressForm);
            progressThread.start();
            
    }
    	
	
    /**
     * display is already set by the field initializer, so mainForm can be shown before its
     * commands exist; commands added afterwards still appear on it.
     */
    public TorneLio_2() {
        
        // J2ME MIDlet constructor
    	  mainForm = new Form("Wellcome!");	
    	    
    	  try {
    		  mainForm.append(new ImageItem("", Image.createImage("/TorneLio/JBlogo.png"), ImageItem.LAYOUT_CENTER | Item.LAYOUT_VCENTER, ""));
    	  } catch (Exception e) {
    	  }

    	  Item textItem;
    	  mainForm.append(textItem = new StringItem("", "\nChoose \"Start\" from menu to run the test."));
    	  textItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER);
    
    	  display.setCurrent(mainForm);
    	  
          //defining commands
          exitCommand = new Command("Exit", Command.EXIT, 1);
          restartCommand = new Command("Restart", Command.SCREEN, 1);
          startCommand = new Command("Start", Command.SCREEN, 1);
          uploadCommand = new Command("Upload", Command.SCREEN, 1);
          uploadResultCommand = new Command("Upload result", Command.SCREEN, 1);
          helpCommand = new Command("Help", Command.SCREEN, 2);
          aboutCommand = new Command("About", Command.SCREEN, 2);
          backCommand = new Command("Back", Command.BACK, 1);          
          mainForm.addCommand(startCommand);          
          mainForm.addCommand(exitCommand); 
          mainForm.addCommand(helpCommand);
          mainForm.addCommand(aboutCommand);
           
          mainForm.setCommandListener(this);
          
          
          // structure to store the benchmark's data
          data = new BenchmarkData();
          
          // creating the benchmark core 
          benchmarkCanvas=new b(this);
          
          //at last, getting some property of the device:
          
          data.isColor = display.isColor();
          data.alphaLevels = display.numAlphaLevels();
          data.numColors = display.numColors();
          data.doubleBuffered = benchmarkCanvas.isDoubleBuffered();
          // Null when the application descriptor has no MIDlet-Version; the results page then
          // shows "null".
          data.version = getAppProperty("MIDlet-Version");
          
          
    }
    
    /**
     * Nothing to do here: the constructor has already built and shown the first screen.
     */
    protected void startApp() {
    }
    
    protected void pauseApp() {
    }
    
    protected void destroyApp(boolean unconditional) {
    }
    
    
    /**
     * Drops the thread and form references and collects garbage before leaving through destroyApp
     * and notifyDestroyed.
     */
    public void quit() {
                                       
         // releasing thread references 
    	 if (thread != null) {
    		 thread = null;
    	 } 

         if(progressThread != null) {
	    		progressThread = null;
         }
       if(progressForm != null) {
	    		progressForm = null;
       }
       System.gc();
         
         // notify the JAM that the MIDLet has entered the Destroyed state
       destroyApp(true);
       // Tells the application manager that the MIDlet is destroyed; destroyApp is called by hand
       // just before, because notifyDestroyed does not call it.
       notifyDestroyed();
         
         
    }
    
    /**
     * Rebuilds mainForm as the results page: the total score, each test's score, device and memory
     * facts, and system properties. It overwrites data.totalScore with the combined score, which
     * Uploader later sends, and adds the upload-result command.
     */
    public void showResults() {

    	mainForm.deleteAll();
    	mainForm.setTitle("Results");

        // Calculating total score: approximates the fifth root of the product of the
        // test scores (geometric mean), searching downward from the average score
        
        long totalscore;
    	// Start of the search: totalScore divided by testCount, using integer division.
    	totalscore = data.totalScore / data.testCount;

        long step,candidate;
        
        // A candidate is kept only while its fifth power still exceeds the product; otherwise the
        // step halves. The power of 5 has to equal testCount.
        step=totalscore/2;
        candidate=totalscore-step;
        // The product and the fifth powers are doubles: in a long they overflow once the scores
        // pass about 6,200.
        double product = 1;

        // Any zero score makes the product zero, and the total is then 0.
        for (int i = 0; i < data.testCount; i++) {
        	product *= data.scores[i];
        }

        if (product != 0) {
            // With every score at 10, the start is 10 and step is 5. Candidates 5, 8 and 9 have
            // fifth powers 3,125, 32,768 and 59,049, none above 100,000, so step halves to 2, 1
            // and then 0, and totalscore stays 10. A candidate whose power does exceed the product
            // replaces totalscore and is tried again one step lower with the same step.
            while (step>0) {
                if ((double)candidate*candidate*candidate*candidate*candidate>product) {
                    totalscore=candidate;
                } else {
                    step/=2;
                }
                candidate=totalscore-step;
            }
        } else {
            totalscore = 0;
        }

        
        // From here totalScore holds the combined score that Uploader sends; startBenchmark sets
        // it back to 0 before the next run.
        data.totalScore=(int)totalscore;
        
        
        // formatting results to a readable form and showing results on the screen
    	String usertext = "TorneLio: ";

        String buf = usertext + String.valueOf(totalscore);
        mainForm.append(buf);
           
        
        mainForm.append("\n\nDetails:\n");
        for (int i = 0; i < data.testCount; i++) {
            
            // showing the test names an their results
        	buf = " " + data.testNames[i] + ": " + String.valueOf(data.scores[i]) + "\n";
        	mainForm.append(buf);
        }
        
        usertext = "";
        
        mainForm.append("\n\nJBenchmark version: ");
        mainForm.append(String.valueOf(data.version));

        mainForm.append("\nScreen (canvas) width: ");
        mainForm.append(String.valueOf(data.canvasWidth));
        mainForm.append("\nScreen (canvas) height: ");
        mainForm.append(String.valueOf(data.canvasHeight));

        mainForm.append("\nColor screen: ");
        mainForm.append(String.valueOf(data.isColor));

        mainForm.append("\nNumber of colors: ");
        mainForm.append(String.valueOf(data.numColors));
        
        mainForm.append("\nJPEG support: ");
        mainForm.append(String.valueOf(data.jpegSupport));

        mainForm.append("\nTransparency (Alpha level): ");
        mainForm.append(String.valueOf(data.alphaLevels));

        mainForm.append("\nDouble buffer: ");
        mainForm.append(String.valueOf(data.doubleBuffered));

        mainForm.append("\nTotal memory: ");
        mainForm.append(String.valueOf(Runtime.getRuntime().totalMemory()));

        mainForm.append("\nFree memory: ");
        mainForm.append(String.valueOf(Runtime.getRuntime().freeMemory()));
        
        mainForm.append("\n\nMicroedition Configuration: ");
        // usertext is empty here, so the concatenation only turns a null property into the text
        // "null" before it reaches Form.append.
        mainForm.append(usertext + System.getProperty("microedition.configuration"));
        
        mainForm.append("\nMicroedition Profiles: ");
        mainForm.append(usertext + System.getProperty("microedition.profiles"));
        
        mainForm.append("\nMicroedition Platform: ");
        mainForm.append(usertext + System.getProperty("microedition.platform"));

        mainForm.append("\nMicroedition Encoding: ");
        mainForm.append(usertext + System.getProperty("microedition.encoding"));

        mainForm.append("\nMicroedition Locale: ");
        mainForm.append(usertext + System.getProperty("microedition.locale"));

        mainForm.removeCommand(backCommand);
        // After a second run this adds nothing new, since adding a command already on a form has
        // no effect.
        mainForm.addCommand(uploadResultCommand);
        
        
        // releasing thread references
    	if (thread != null) {
    		thread = null;
    	} 

    	if(progressThread != null) {
    		progressThread = null;
    	}

    	if(progressForm != null) {
    		progressForm = null;
    	}
    	System.gc(); // garbage collection after the test
       
    }

    
    /**
     * Called in the event thread for commands on the forms, which all register this object as
     * their listener; each branch switches screens, and System.gc runs after every command.
     */
    public void commandAction(Command c, Displayable d) {
        
        if (c == exitCommand) {
            
        	quit();
        } else if (c == startCommand) {
        	// making sure of conservative garbage collection before the test starts
        	benchmarkCanvas.d=null;
        	benchmarkCanvas.rgbImage=null;
        	benchmarkCanvas.fonts=null;
        	benchmarkCanvas.scene=null;
        	benchmarkCanvas.sprites=null;
        	benchmarkCanvas.background=null;
        	benchmarkCanvas.cubePoints=null;
        	benchmarkCanvas.cubeFaces=null;
        	System.gc(); 

        	startBenchmark();
        } else if (c == restartCommand) {
        	// making sure of conservative garbage collection before the test starts
        	benchmarkCanvas.d=null;
        	benchmarkCanvas.rgbImage=null;
        	benchmarkCanvas.fonts=null;
        	benchmarkCanvas.scene=null;
        	benchmarkCanvas.sprites=null;
        	benchmarkCanvas.background=null;
        	benchmarkCanvas.cubePoints=null;
        	benchmarkCanvas.cubeFaces=null;
        	System.gc(); 
    		
    		startBenchmark();
        } else if (c == helpCommand) {

            Form helpForm = new Form("Help");
            helpForm.append("TorneLio measures your Java enabled device's graphical performance...\n\n");
            helpForm.append("1. Image manipulation: shows the speed transforming and drawing images on screen.\n");
            helpForm.append("2. Sprites: shows the speed of drawing multi-layer sprites of a game.\n");
            helpForm.append("3. Text: shows the text drawing speed of your device.\n");
            helpForm.append("4. 3D transform: shows the speed of drawing and transforming 3D objects.\n");
            helpForm.append("5. User interface: shows the speed of your device's Java user interface.\n");
            helpForm.append("After you finished the test you can upload your results to www.scoreboard.example so everybody can see, how fast your device is!");
            helpForm.setCommandListener(this);
            helpForm.addCommand(backCommand);

            display.setCurrent(helpForm);
         
        }  else if (c == uploadResultCommand) {
            
            // Shows a device-name field and Upload after a finished run; otherwise it shows
            // Restart and a note.
            Form uploadResultForm = new Form("Upload results");
            uploadResultForm.setCommandListener(this);
            uploadResultForm.addCommand(backCommand);
            display.setCurrent(uploadResultForm);
            
            // if we have a result ...
            if (data != null & data.finished) {
                // The field takes at most 20 characters and starts with the name from the last
                // upload, or empty the first time.
                deviceNameField = new TextField("Please write your device's name (for example: Nokia 6600) into the box", data.deviceName, 20, TextField.ANY);
                uploadResultForm.append(deviceNameField);
                // Upload is offered only here, so deviceNameField is always set when the upload branch
                // reads it.
                uploadResultForm.addCommand(uploadCommand);
            } else {
                uploadResultForm.addCommand(restartCommand);
                uploadResultForm.append("You don't have finished JBenchmark results.\nPress Back to continue the running JBenchmark, or press Restart to run a new test.");
                uploadResultForm.append("\n\nNote: restarting will lead to better result.");
                uploadResultForm.addCommand(backCommand);
            }
                                    
            
        }  else if (c == backCommand) {
            
            // progressForm is null after showResults, so once results exist this case falls
            // through to mainForm.
            if ((benchmarkCanvas != null) && (benchmarkCanvas.if_)) {
                // if benchmark running that's to be returned
                display.setCurrent(benchmarkCanvas);
            } else if ((progressForm != null) && (progressForm.calculating)) {
                // if processing result let the processing item
            	display.setCurrent(progressForm);
            } else {
                // otherwise back to the main form
               display.setCurrent(mainForm);
            }
            
        } else if (c == uploadCommand) {
            
            // uploading the results to the server:
            data.deviceName = deviceNameField.getString();
            
            // The name is stored in data before the screen changes, so it is sent in the header
            // and prefilled in the next upload form.
            Form uploadForm = new Form("Uploading");
            uploadForm.setCommandListener(this);
            uploadForm.addCommand(backCommand);
            display.setCurrent(uploadForm);
      
    		
    		if (data != null & data.finished) {
    			// Runs on a new thread so this callback returns while the HTTP request blocks; the
    			// uploader writes its progress lines into uploadForm.
    			Uploader u = new Uploader(data, uploadForm, "http://www.scoreboard.example/upload2.html");
    			new Thread(u).start();
    		}
                       
        } else if (c == aboutCommand) {
        
            Form aboutForm = new Form("About TorneLio");
            
    	    try {
    		  aboutForm.append(new ImageItem("", Image.createImage("/TorneLio/JBlogo.png"), ImageItem.LAYOUT_CENTER | Item.LAYOUT_VCENTER, ""));
    	    } catch (Exception e) {
    	    }
            aboutForm.append("JBenchmark 2.0\n\n");
            aboutForm.append("Visit\nhttp:\\\\wap.scoreboard.example\n(from your mobile phone)\n");
            aboutForm.append("or\nhttp:\\\\www.scoreboard.example\n(from PC)\nfor more information.\n\n");
            aboutForm.append("Copyright 2004 Alex Example.\nAll rights reserved.\n");
            aboutForm.setCommandListener(this);
            aboutForm.addCommand(backCommand);

            display.setCurrent(aboutForm);
         
         
        }
        
    	// Runs after every branch, including Exit after notifyDestroyed.
    	System.gc();
    	

    }
    
    
    
}
