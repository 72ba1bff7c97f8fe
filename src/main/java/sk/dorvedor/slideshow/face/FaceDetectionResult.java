package sk.dorvedor.slideshow.face;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Result of one face detection round. A result made with the no-argument constructor stands for
 * "nothing detected now".
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class FaceDetectionResult {

    private Date time = new Date();
    private int facesCount;
    /**
     * Width of the largest face in percent of the image width.
     */
    private float largestFace;
    /**
     * Faces found with both eyes located clearly (detector confidence at least its threshold).
     */
    private int eyesOpened;
}
