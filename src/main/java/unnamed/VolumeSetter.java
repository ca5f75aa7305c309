/*
 * Clamps a level to 0..100, passes it to the SoundPlayer as a fraction and returns the clamped
 * value; 150 gives setVolume(1.0f) and returns 100.
 */
package unnamed;

public class VolumeSetter implements LevelControl {

    private SoundPlayer player;
    private int volume = 100;

    public VolumeSetter(SoundPlayer player) {
        this.player = player;	        
    }

    private float toFloat(int value) {
        return (float) value / 100;
    }
    
	@Override
	public int setLevel(int level) {
		// Stores the level before clamping; exceptions from setVolume are ignored.
		volume = level;
		if (level > 100)
			level = 100;
		else if (level < 0)
			level = 0;

		
        try {
            player.setVolume(toFloat(level));
        } catch (Exception e) {
        }
        
		return level;
	}

}
