/*
 * Runs the timed user interface test after the benchmark core thread ends, then hands over to the
 * results screen. The first call to run executes on its own thread: it joins the core thread and
 * shows this form. From then on run reschedules itself with Display.callSerially, so each later
 * pass runs in the event thread and rebuilds the form once. Every pass counts one frame in
 * app.data.scores[4] and updates elapsed, which FpsItem reads to paint the rate. After 10 seconds,
 * one pass shows a waiting message and the next adds the frame count to the total and calls
 * showResults.
 */
package TorneLio;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public class BenchmarkForm extends Form implements Runnable {

	Display display;
	TorneLio_2 app;
	Thread thread;
	/**
	 * Milliseconds since the user interface test started, updated at the end of each pass; FpsItem
	 * divides by it, and run compares it with 10,000 to choose between the test and the two
	 * closing passes.
	 */
	protected long elapsed;
    long startTime;
    int tick = 0;
    /**
     * True from the join until the pass that shows the waiting message; the MIDlet's back command
     * also reads it to decide whether to return to this form.
     */
    boolean calculating = false;
    /**
     * Set once the join has run, so the passes queued by callSerially go straight to rebuilding
     * the form.
     */
    boolean started = false;
	
	
	Image benchmarkIcon, logoImage;
	
	ChoiceGroup choiceGroup;
    ImageItem logoItem;
    Gauge progressGauge;
    FpsItem fpsItem;
	
    BenchmarkForm(String title, TorneLio_2 app, Thread thread) {
    	super(title);
    	display = app.display;
    	this.app = app;
    	this.thread = thread;
    	
        addCommand(app.exitCommand);
        addCommand(app.helpCommand);
        addCommand(app.aboutCommand);
        setCommandListener(app);
        
        // items shown while the user interface test runs:
        
        try {
        	benchmarkIcon = Image.createImage("/TorneLio/JBenchmark.png");	
            logoImage = Image.createImage("/TorneLio/JBlogo.png");
            Image[] icons = {benchmarkIcon, benchmarkIcon, benchmarkIcon};
            String[] options = {"Option A", "Option B", "Option C"};
            choiceGroup = new ChoiceGroup("ChoiceGroup", Choice.EXCLUSIVE, options, icons);
            choiceGroup.setLayout(Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
           
            logoItem = new ImageItem("ImageItem", logoImage, Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER, "");
     	} catch (Exception e) {
    	}
        
        // elapsed is still zero here, so the gauge starts empty; run sets its real value each time
        // before appending it.
        progressGauge = new Gauge("Gauge", false, 100, (int)elapsed/100);
        progressGauge.setLayout(Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
        
        fpsItem = new FpsItem(this, "", app);
        
    }

	public void run() {
			
        try {
            if (thread != null && !started) {		
        	    // waiting for the benchmark core to finish
        	    thread.join();
        	    // A Restart during the run made a new form that waits on the same thread: only the
        	    // MIDlet's current form goes on to the user interface test.
        	    if (app.progressForm != this) {
        	    	return;
        	    }
        	    calculating = true;
        	    startTime = System.currentTimeMillis();
    	        display.setCurrent(this);
    	        started = true;
            }	
        } catch (InterruptedException ie) {
        	
        }

        // Each pass starts from an empty form, so the form holds only the items appended by this
        // pass.
        if (this.size() > 0) {
        	this.deleteAll();
        }
        
        if (elapsed < 10000) {

    		this.append(fpsItem);
        	
        	// this block makes the running ui visualy servable:
	        for (int i=0;i<4;i++){
		        switch (tick % 5){
		        case 0: 
				    // If an image failed to load in the constructor, choiceGroup, logoItem or
				    // logoImage is null and Form.append throws; the try then leaves that slot out.
				    try {
				    	 this.append(choiceGroup);
				    } catch (Exception e) {
				    }             
		        	break;
		        case 1: this.append("Simple text\n");
		        	break;
		        case 2: try {
					    	 this.append(logoItem);	
					    } catch (Exception e) {
					    }             
		            	break;
		        // Percent of the 10-second run: 2,500 ms elapsed gives 25.
		        case 3: progressGauge.setValue((int)(elapsed*100/10000));
		        		this.append(progressGauge);
		        	break;
		        case 4:  try {
		        			 this.append(logoImage);	
					 	} catch (Exception e) {		        	
					 	}
		            	break;
		        }
	        	tick++;
	        }
	        
	
	       // Each pass counts as one frame; this count becomes the user interface score.
	       app.data.scores[4]++;
	       elapsed = System.currentTimeMillis() - startTime;
	       // Queues this runnable to run again in the event thread after pending repaints, which
	       // drives the loop without a timer.
	       display.callSerially(this);
        } else {
            if (calculating) {
		        // Processing results...
            	Item textItem; 
        	    this.append(textItem = new StringItem("", "Calculating final results, please wait..."));
        	    textItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER);
			    calculating = false;
			    // One more pass lets the message appear before showResults does its work.
			    display.callSerially(this);
            } else {
	            app.data.finished=true;
	            // showResults divides totalScore by testCount as the start of its search, so the
	            // frame count must be added before it is called.
	            app.data.totalScore += app.data.scores[4];
	            app.showResults();
	            // showing the results Form 
	            display.setCurrent(app.mainForm);
	      	}
        }
	}
	
	
	/**
	 * Draws the frame rate as white text on a filled box; its size is fixed to fit a string like
	 * "Fps: 10.5", plus one pixel each way.
	 */
	protected static class FpsItem extends CustomItem {
		int minWidth;
		int minHeight;
		TorneLio_2 app;
		public FpsItem(BenchmarkForm form, String label, TorneLio_2 app) {
			super(label);
			this.form = form;
			this.app = app;
            minWidth = Font.getDefaultFont().stringWidth("Fps: 10.5") + 1;
            minHeight = Font.getDefaultFont().getHeight() + 1;
            setLayout(CustomItem.LAYOUT_NEWLINE_AFTER);
		}
		
		protected int getMinContentHeight() {			
            return minHeight;
        }

        protected int getMinContentWidth() {
            return minWidth;
        }

        protected int getPrefContentWidth(int width) {
            return getMinContentWidth();
        }

        protected int getPrefContentHeight(int height) {
            return getMinContentHeight();
        }
		
		protected void paint(Graphics g, int w, int h) {
            g.setFont(Font.getDefaultFont());
            StringBuffer buf = new StringBuffer("Fps: ");
            // Fps to one decimal with integer math: 47 passes in 4,000 ms give 11, and 117 % 10 =
            // 7, shown as 11.7. form.elapsed is still zero when the first pass paints, and then
            // nothing is drawn.
            if (form.elapsed == 0) {
            	return;
            }
            buf.append(app.data.scores[4] * 1000L / form.elapsed);
            buf.append(".");
            buf.append((app.data.scores[4] * 10000L / form.elapsed) % 10);
            g.setColor(30, 114, 160);
            // The box starts at a 2-pixel margin and is one pixel larger than the text, which is
            // drawn at 3, 3.
            g.fillRect(2, 2, Font.getDefaultFont().stringWidth(buf.toString()) + 1, Font.getDefaultFont().getHeight() + 1);
            g.setColor(255, 255, 255);
            g.drawString(buf.toString(), 3, 3, Graphics.TOP | Graphics.LEFT);
        }
		
		private final BenchmarkForm form;
	}

}
