/*
 * Produces a screenshot as an InputStream, first by running screencap through a root shell into a
 * fixed file and, if that yields nothing, by asking the activity for the image bytes on its UI
 * thread.
 */
package sk.dorvedor.slideshow.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.FileConstants;

public class PrintscreenUtilsImpl {

	private static final Logger logger = LoggerFactory.getLogger(
			PrintscreenUtilsImpl.class);
	
    private static final File printscreenFile = new File(FileConstants.PRINTSCREEN_PATH);

    /**
     * Synchronized because every call writes and reads the same file; deleting it first keeps a
     * failed capture from returning a stale image. Returns null when root is off or capture fails.
     */
    private static synchronized InputStream captureRootScreenshot() {
        if (Shell.isRootEnabled()) {
	        printscreenFile.delete();
	        try {
	            // vytvori screenshot pomocou "screencap"
	            int result = Shell.process("/system/bin/screencap -p " + FileConstants.PRINTSCREEN_PATH);
	            if (result == 0 && printscreenFile.exists()) {
	                return new FileInputStream(printscreenFile);
	            }
	        } catch (Exception ex6) {
	        	logger.error("Unexpected error with screencap printscreen: " + ex6);
	        }
        }
        return null;
    }
    
    private static InputStream captureViaActivity() {
        FutureTask<byte[]> task = new FutureTask<>(PrintscreenUtilsImpl::getActivityPrintscreen);
        ContextHolder.ACTIVITY.runOnUiThread(task);
        // get blocks the caller until the UI thread has run the task; on failure an empty stream
        // is returned instead of null.
        try {
		    return new ByteArrayInputStream(task.get());
		} catch (ExecutionException | InterruptedException e) {
			logger.error("Can't get printscreen", e);
			return new ByteArrayInputStream(new byte[0]);
		}
    }
    
    private static byte[] getActivityPrintscreen() {
		return ContextHolder.ACTIVITY.getPrintscreen();
    }

    public InputStream getPrintScreen() {
    	InputStream result = captureRootScreenshot();
    	if (result != null)
    		return result;
    	return captureViaActivity();
    }

}
