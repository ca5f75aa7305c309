/*
 * Builds an android.graphics.Matrix for a transform code from 0 to 7: a rotation by 90, 180 or 270
 * degrees about the origin, with codes 1, 2, 4 and 7 mirroring horizontally first; any other code
 * prints a message and returns the identity.
 */
package unnamed;

import android.graphics.Matrix;

public class ImageTransforms extends BaseTransform {

	public static Matrix matrixFor(int transform) {
		Matrix result = new Matrix();
		
		switch (transform) {
			case 0:
				break;
			case 5:
				result.postRotate(90,0,0);
				break;
			case 3:
				result.postRotate(180,0,0);
				break;
			case 6:
				result.postRotate(270,0,0);
				break;
			case 2:
				result.preScale(-1.0f, 1.0f);
				break;
			case 7:
				// preScale makes the mirror act on points before the later postRotate.
				result.preScale(-1.0f, 1.0f);
				result.postRotate(90,0,0);
				break;				
			case 1:
				result.preScale(-1.0f, 1.0f);
				result.postRotate(180,0,0);
				break;				
			case 4:
				result.preScale(-1.0f, 1.0f);
				result.postRotate(270,0,0);
				break;				
			default:
				System.out.println("unknown transform");
				break;
		}
		
		return result;
	}
}
