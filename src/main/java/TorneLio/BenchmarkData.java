/*
 * Holds the results and device facts of one run, shared by the MIDlet, the progress form and the
 * uploader; scores, testNames and headerNames are indexed alike, one entry per test.
 */
package TorneLio;

public class BenchmarkData {
	int canvasWidth;
    int canvasHeight;
    
    
    int fullCanvasWidth;
    int fullCanvasHeight;
    
    int alphaLevels;
    boolean isColor;
    boolean finished;
    boolean jpegSupport;
    int numColors;
    boolean doubleBuffered;
    int totalScore;
    String deviceName;
    int scores[] = new int[5];
    String testNames[] = { "Image manipulation","Text","Sprites","3D Transform","User interface" };
    String headerNames[] = { "X_JB_IMAGE","X_JB_TEXT","X_JB_SPRITE","X_JB_3D","X_JB_UI" };
    String version;
    
    // don't forget to increment id HERE, if you add a new test!
    final int testCount=5;

}
