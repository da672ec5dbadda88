/*
 * Value object for one detected face: an id, its bounding rectangle, left and right eye and mouth
 * points, and an integer score, all set by the constructor. The Point and Rect objects are
 * returned as stored, so a caller changing them changes this face.
 */
package mobi.evraren.veriff.data;

import android.graphics.Point;
import android.graphics.Rect;

public class Face {

    private int id;

    private Point leftEye;
   
    private Point mouth;

    private Rect rect;

    private Point rightEye;

    private int score;

    public Face(int id, Point leftEye, Point mouth, Rect rect, Point rightEye, int score) {
        this.id = id;
        this.leftEye = leftEye;
        this.mouth = mouth;
        this.rect = rect;
        this.rightEye = rightEye;
        this.score = score;
    }

    public int getId() {
        return id;
    }

    public Point getLeftEye() {
        return leftEye;
    }

    public Point getMouth() {
        return mouth;
    }

    public Rect getRect() {
        return rect;
    }

    public Point getRightEye() {
        return rightEye;
    }

    public int getScore() {
        return score;
    }
}
