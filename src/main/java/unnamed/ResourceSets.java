package unnamed;

/**
 * Sprite ids (GameCanvas.spriteTable) that GameWorld loads step by step: the set of the menus and
 * the map at start-up, and the set of a level. The slot buttons, arrows, slider parts, waves, logo
 * and effect sprites are loaded before these, by GameWorld.loadFirstPart to loadFourthPart.
 */
public class ResourceSets {
   // The map: island markers, player, nodes and their overlays, shadows, unlock and intro sprites.
   static int[] mainSet = { 108, 166, 167, 168, 169, 170, 172, 173, 181, 182, 189, 190, 191, 195, 196, 197, 205 };
   // A level: tiles, target, thrower, the thrown object and the effects Level spawns.
   static int[] levelSet = { 41, 44, 45, 50, 51, 52, 53, 183 };
}
