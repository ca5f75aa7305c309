package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class ResourceLoader {

	/**
	 * Plays no tone: does nothing with its arguments.
	 */
	public static void playTone(int frequency, int duration, int volume)
	{
		
	}

/**
 * Returns a SoundPlayer built from the stream and content type.
 */
public static Player createPlayer(InputStream stream, String contentType) throws IOException, MediaException {
	return new SoundPlayer(stream,contentType);
}
}
