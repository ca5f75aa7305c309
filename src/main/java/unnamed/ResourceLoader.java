package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class ResourceLoader {

	/**
	 * Does nothing with its arguments.
	 */
	public static void ignore(int i, int j, int k)
	{
		
	}

/**
 * Returns a SoundPlayer built from the stream and path.
 */
public static Player loadImage(InputStream resources, String resourcePath) throws IOException, MediaException {
	return new SoundPlayer(resources,resourcePath);
}
}
