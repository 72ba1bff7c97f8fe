/*
 * Template page that shows the face detection results and the last image size. A POST with
 * "restart" calls FaceDetectionService.start before the results are read.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import sk.dorvedor.slideshow.face.FaceDetectionResult;
import sk.dorvedor.slideshow.face.FaceDetectionService;

/**
 * Page showing the state and results of the face detection.
 */
public class FaceDetectionPage extends AbstractTemplatePage {

    public FaceDetectionPage(NanoHTTPD.Method method, Map<String, String> params) {
        super(method, params);
    }

    @Override
    protected String getTemplateName() {
        return "pages/face_detection";
    }

    @Override
    protected void process() {
        if (isPost() && params.containsKey("restart")) {
            FaceDetectionService.start();
            resultMessage = "Face detection service has been restarted, please wait 10 seconds before checking the state";
        }

        List<FaceDetectionResult> results = FaceDetectionService.getResults();
        // getResults may return null. The model then holds null for "results".
        if (results != null) {
            // Reverses the returned list in place, so the template lists the results in the
            // reverse of the service's order.
            Collections.reverse(results);
        }
        model.put("results", results);
        model.put("imageSize", FaceDetectionService.getLastImageSize());
    }

}
