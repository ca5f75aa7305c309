package unnamed;

/**
 * Data tables of the world map. Level tables hold pairs of a word id (the level's name) and level
 * flags, as in Backdrop.worldLevels; the asset tables hold sprite ids for Backdrop.enqueue and
 * Backdrop.loadNow.
 */
public class MapTables
{
    /** x,y of the four overview nodes from the centre of sprite 166: left, right, down, up. */
    static int[]	nodeOffsets = {-64, 8, 64, 8, 0, 32, 0, -24};

    /** The demo's island, read by all four islands while the demo button shows. */
    static int[]	demoLevels = {100, 0, 101, 1 | 0x80000, 102, 2 | 0x10000, 103, 3, 105, 5 | 0x20000};

    /** Level flags played once on first entering each island (0 for none). */
    static int[]	worldIntros = {0, 18, 0, 0};

    /** Loaded at step 360 of the intro: the sprites of spawn types 11 to 14. */
    static int[]	introResources = {156, 157, 158, 159};

    /** Loaded when the unlock effect ends: the new menu background and spawn type 26. */
    static int[]	effectResources = {203, 188};

    /** Per currentWorld: the overview and its effects, then each island's marker. */
    static int[][]	worldAssets = {{166, 181, 182, 183, 127, 204}, {167}, {168}, {170}, {169}};

    /** The menu's background scene. */
    static int[]	menuScene = {1, 8, 125, 126, 147, 148, 149, 150, 201, 202};

    /** The intro sequence: overview, planes, drop and spawn type 28. */
    static int[]	introAssets = {166, 195, 196, 197, 204, 205};

    /** Arrows, player, nodes, status overlays and their shadows. */
    static int[]	commonAssets = {8, 108, 172, 173, 189, 190, 191};
}
