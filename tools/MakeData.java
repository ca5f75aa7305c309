/*
 * Builds every raw resource the game reads and writes each one into res/raw through write, which
 * names the file by the CRC-32 of its game path. main first empties the directory, then writeData
 * packs sprites, fonts and levels into the res.dat parts, and after that come the two language
 * files, the settings file, the logo and one MIDI file per SOUNDS row. Sprite and font drawing
 * share the palette list: colourIndex adds each new colour as it first meets it, and writeData
 * writes the list out only after every sprite and font is drawn. So no drawing may happen after
 * that point, or its colours would be missing from the file.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;

/**
 * Writes every data file of res/raw from the tables below: /res.datA (B, ... past 262144 bytes),
 * /language.en-GB, /language.fr-FR, /boxal.inf, /C2M_logo.png and the sound files. A file is named
 * "f" + the hex CRC-32 of its path, as J2MEProxy.openResourceStream looks it up. Run it from the
 * project directory: java tools/MakeData.java
 */
public class MakeData {

    /**
     * Resolved against the working directory, which is why the tool must run from the project
     * directory; main deletes every file in it before writing.
     */
    static final Path RAW = Paths.get("res/raw");
    /**
     * Font.createFont reads this file directly and throws if it is not there, so the fonts, and
     * with them res.dat, can only be built where it exists.
     */
    static final String FONT_FILE = "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf";

    /**
     * Sprite placeholders: id (or first-last), size, frames, colour. A frame is a shape: rect,
     * rrect (rounded), brect (with a darker edge), oval, up/down/left/right (triangles), bar (slider track), box (outline),
     * spark (a dot placed by frame). An "i" prefix draws the shape as a centred icon, ":p" marks a
     * pressed frame (darker and moved down), "#rrggbb" after a shape gives that frame its colour,
     * and "shape*n" repeats a shape in n frames of alternating shade. Ids not listed are 32x32
     * rectangles of 4 frames in a colour of their own.
     */
    static final String SPRITES = """
        1        96x40  oval                                #F4F8FF
        203      96x40  oval                                #FFC8E8
        8        24x24  up down left right                  #FFD020
        41       12x12  oval*6                              #F0F0F0
        44       8x8    rect*3                              #C08040
        45       10x10  rect*3                              #A06030
        50       32x32  rect#8C8278 brect#F08C28            #000000
        51       20x28  rrect#40B0E0 rrect#F0E040           #000000
        52       20x30  rrect#D04060 rect#F07090            #000000
        53       10x10  oval                                #FFFFFF
        108      24x32  rrect*4 oval                        #E05020
        125      64x6   oval*4                              #DCF0FF
        126      96x10  oval*2                              #FFFFFF
        132      72x42  rrect rrect:p                       #2060C0
        133      72x42  ioval ioval:p                       #40D040
        134      72x42  irect irect:p                       #E04040
        135      72x42  iright iright:p                     #40E080
        136      72x42  iup iup:p                           #F0E040
        137      72x42  idown idown:p                       #F09030
        138      72x42  ileft ileft:p                       #FFFFFF
        147      105x52 bar                                 #2040A0
        148      14x14  oval                                #FFE040
        149      24x24  box                                 #FFFFFF
        150      24x24  irect                               #40E040
        166      200x80 oval                                #E0C060
        167      160x64 oval                                #60C040
        168      160x64 oval                                #C0A040
        169      160x64 oval                                #A07050
        170      160x64 oval                                #909090
        172      24x24  rect oval up down right             #FFD700
        173      32x24  oval oval#C0C0C0 oval#FF6040 oval#40A0FF oval#FF40FF #F0F0F0
        181      32x16  rect                                #3050A0
        182      32x32  oval*5                              #FFFF80
        183      10x10  oval*4                              #FFFF40
        189      24x24  rect oval up down right             #102040
        190      32x24  oval*5                              #102040
        191      24x32  rrect*4 oval                        #102040
        195      48x24  rrect                               #F0F0F0
        196      24x12  oval*2                              #C0C0C0
        197      32x32  down*4                              #FF6060
        201      180x56 rrect                               #FF8020
        202      180x56 spark spark spark                   #FFFF60
        205      16x16  oval                                #FFA0FF
        39       12x12  oval*4                              *
        42-43    12x12  oval*4                              *
        46-47    12x12  oval*4                              *
        49       12x12  oval*4                              *
        127      12x12  oval*4                              *
        154-159  12x12  oval*4                              *
        162      12x12  oval*4                              *
        174-180  12x12  oval*4                              *
        188      12x12  oval*4                              *
        204      12x12  oval*4                              *
        """;

    /** fontTable[i]: pixel size; the colours are chosen by GameWorld.loadFonts. */
    static final int[] FONT_SIZES = {13, 15, 24, 18, 18};

    /** Letters beyond ASCII that every font carries (the texts may use no others). */
    static final String EXTRA = "àâäæçéèêëîïôöœùûüÿÀÂÄÆÇÉÈÊËÎÏÔÖŒÙÛÜŸáíóúñìòÁÍÓÚÑß«»°\u00A0";

    /**
     * The words from id 15 up, in English and French. '|' breaks a line in the menu texts. In the
     * French texts the space before : ; ! ? becomes a no-break space, so no line starts with them.
     */
    static final String[][] WORDS = {
        {"15", "DEMO", "DÉMO"},
        {"17", "Play", "Jouer"},
        {"19", "Options", "Options"},
        {"20", "Help", "Aide"},
        {"22", "Restart", "Recommencer"},
        {"23", "Quit to Map", "Retour à la carte"},
        {"24", "Quit to Menu", "Menu principal"},
        {"25", "About", "À propos"},
        {"26", "Buy Full Game", "Acheter le jeu"},
        {"27", "Buy Full Game", "Acheter le jeu"},
        {"28", "Exit", "Quitter"},
        {"29", "Sound", "Son"},
        {"30", "Enable sound?", "Activer le son ?"},
        {"31", "Sound is on.", "Le son est activé."},
        {"32", "Sound is off.", "Le son est désactivé."},
        {"33", "Vibration?", "Vibreur ?"},
        {"34", "Vibration is on.", "Le vibreur est activé."},
        {"35", "Vibration is off.", "Le vibreur est désactivé."},
        {"36", "All your progress will be lost. Reset anyway?",
               "Toute ta progression sera perdue. Réinitialiser quand même ?"},
        {"37", "Do you really want to exit?", "Veux-tu vraiment quitter ?"},
        {"38", "Your progress has been reset.", "Ta progression a été réinitialisée."},
        {"39", "Your progress in this level will be lost. Are you sure?",
               "La progression de ce niveau sera perdue. Es-tu sûr ?"},
        {"40", "Get the full game now?", "Obtenir le jeu complet maintenant ?"},
        {"41", "The full game has four islands and all their levels to play!",
               "Le jeu complet compte quatre îles et tous leurs niveaux !"},
        {"42", "Thank you for playing the demo! Get the full game for all four islands.",
               "Merci d'avoir joué à la démo ! Obtiens le jeu complet pour les quatre îles."},
        {"43", "A puzzle game of throws and rescues.", "Un jeu de réflexion où l'on lance pour sauver."},
        {"44", "Published by its authors.", "Édité par ses auteurs."},
        {"45", "All rights reserved.", "Tous droits réservés."},
        {"47", "Vibration", "Vibreur"},
        {"49", "Reset Progress", "Réinitialiser"},
        {"51", "How to Play", "Comment jouer"},
        {"52", "Controls", "Commandes"},
        {"53", "Full Version", "Version complète"},
        {"54", "Credits", "Crédits"},
        {"55", "Demo", "Démo"},
        {"58", "Islanders are stuck on every level, and you are the only one who can reach them.|"
               + "Pick a direction with left and right, raise or lower the arc with up and down, then throw. "
               + "A throw flies in an arc and stops at the first thing it meets.|"
               + "Grey rock stops it. An orange block breaks. An islander it reaches is rescued.|"
               + "Rescue every islander before you run out of throws. "
               + "Use no more throws than the level needs and you get the best score; "
               + "each extra throw costs a point.|"
               + "Finish levels to open the next ones on the map, and the next island after that.",
               "Des insulaires sont coincés à chaque niveau, et toi seul peux les atteindre.|"
               + "Choisis une direction avec gauche et droite, lève ou baisse l'arc avec haut et bas, puis lance. "
               + "Un lancer vole en arc et s'arrête sur le premier obstacle.|"
               + "La roche grise l'arrête. Un bloc orange se brise. Un insulaire atteint est sauvé.|"
               + "Sauve tous les insulaires avant d'être à court de lancers. "
               + "N'utilise pas plus de lancers que nécessaire pour le meilleur score ; "
               + "chaque lancer en trop coûte un point.|"
               + "Termine des niveaux pour ouvrir les suivants sur la carte, puis l'île suivante."},
        {"59", "Left soft key: aim, or cancel the aim.|Right soft key: throw, or pause.|"
               + "Left and right (or a drag on the screen) turn the aim, up and down raise it.|"
               + "Fire throws too.",
               "Touche gauche : viser ou annuler la visée.|Touche droite : lancer ou pause.|"
               + "Gauche et droite (ou un glissé sur l'écran) tournent la visée, haut et bas la lèvent.|"
               + "Feu lance aussi."},
        {"60", "The full game takes you across four islands, each with its own levels.",
               "Le jeu complet t'emmène sur quatre îles, chacune avec ses niveaux."},
        {"61", " is in the main menu.", " se trouve dans le menu principal."},
        {"62", " unlocks every island and every level.", " débloque toutes les îles et tous les niveaux."},
        {"63", "Thank you for playing!", "Merci d'avoir joué !"},
        {"64", "Game design and programming: the authors.|Android port: the port team.|Thanks to all our testers!",
               "Conception et programmation : les auteurs.|Version Android : l'équipe du portage.|Merci à tous nos testeurs !"},
        {"65", "This demo lets you play the first levels. Buy the full game to play them all.",
               "Cette démo te fait jouer les premiers niveaux. Achète le jeu complet pour tous les jouer."},
        {"70", "This level is locked. Finish the levels before it first.",
               "Ce niveau est verrouillé. Termine d'abord les niveaux précédents."},
        {"71", "This island is locked in the demo. Buy the full game to visit it!",
               "Cette île est verrouillée dans la démo. Achète le jeu complet pour la visiter !"},
        {"72", "Rescue!", "Au secours !"},
        {"89", "Sunny Island", "Île du Soleil"},
        {"90", "Palm Island", "Île aux Palmiers"},
        {"91", "Coral Island", "Île de Corail"},
        {"92", "Fire Island", "Île de Feu"},
        {"422", "A new level is open!", "Un nouveau niveau est ouvert !"},
        {"423", "A new island is open!", "Une nouvelle île est ouverte !"},
        {"429", "The islanders need you! Throw to rescue them all.",
                "Les insulaires ont besoin de toi ! Lance pour tous les sauver."},
        {"430", "Well done! Half of the islanders are safe.", "Bravo ! La moitié des insulaires est à l'abri."},
        {"431", "Amazing! Every islander is safe.", "Incroyable ! Tous les insulaires sont à l'abri."},
        {"432", "Get the full game to rescue the islanders of every island!",
                "Obtiens le jeu complet pour sauver les insulaires de toutes les îles !"},
        {"433", "Choose an island", "Choisis une île"},
        {"434", "Choose a level", "Choisis un niveau"},
        {"435", "Music", "Musique"},
        {"436", "Effects", "Effets"},
        {"437", "Language", "Langue"},
        {"446", "A puzzle game of throws and rescues on four islands.",
                "Un jeu de réflexion où l'on lance pour sauver, sur quatre îles."},
        {"447", "Version and settings of this port.", "Version et réglages de cette adaptation."},
        {"450", "Well done! Everyone is rescued!", "Bravo ! Tout le monde est sauvé !"},
        {"451", "Out of throws! Try again.", "Plus de lancers ! Réessaie."},
        {"452", "Throws left: ", "Lancers restants : "},
    };

    /** Level names: word 100 + k is the name of level k. */
    static final int LEVEL_NAMES = 100, LEVELS = 40;

    /** Sound files: name, MIDI program, base note, seconds (the lengths GameWorld.soundLengths gives). */
    static final Object[][] SOUNDS = {
        {"menu", 0, 60, 16}, {"map", 11, 62, 16}, {"level", 24, 57, 16}, {"intro", 56, 64, 6},
        {"throw", 115, 72, 1}, {"break", 117, 48, 1}, {"rescue", 9, 76, 1}, {"win", 56, 72, 3},
        {"lose", 58, 52, 3}, {"unlock", 10, 79, 2}, {"click", 13, 84, 1}, {"status", 12, 67, 1},
        {"panel", 8, 74, 1},
    };

    /** Port settings, one "id,field," line each: 1 and 3 turn music and effects on. */
    static final String BOXAL_INF = "1,\n3,\n";

    /**
     * Entry table layout: ids 0..205 are sprites, 206..210 the five font data blocks, 211..215
     * their glyph pages, 216..219 stay empty, and 220..259 are the 40 levels (220 + LEVELS =
     * ENTRIES). PALETTES is the palette count written into the header.
     */
    static final int ENTRIES = 260, FIRST_FONT = 206, FIRST_GLYPHS = 211, FIRST_LEVEL = 220, PALETTES = 33;
    /**
     * Written as one byte each, so -1 is stored as 0xFF and -3 as 0xFD; sprites and glyph pages
     * get type 0.
     */
    static final int TYPE_NONE = -1, TYPE_DATA = -3;

    /**
     * Colours in 5-bit-per-channel form, in the order they are first met; colour i is referenced
     * as index i + 1 so that pixel value 0 stays transparent.
     */
    static final List<Integer> palette = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        // Set before any image or font is made, so the AWT drawing below runs without a display.
        System.setProperty("java.awt.headless", "true");
        Files.createDirectories(RAW);
        // Stale files are removed because the names are hashes: a path that is no longer written
        // would otherwise leave its old file behind.
        for (File f : RAW.toFile().listFiles())
            f.delete();
        // Must come before any other palette user; the calls after it touch no palette.
        writeData();
        writeLanguage("en-GB", 1);
        writeLanguage("fr-FR", 2);
        write("/boxal.inf", BOXAL_INF.getBytes(StandardCharsets.US_ASCII));
        writeLogo();
        for (Object[] s : SOUNDS)
            write("/" + s[0] + ".mid", midi((Integer) s[1], (Integer) s[2], (Integer) s[3]));
    }

    /**
     * Hashes the path itself, leading slash included, as plain ASCII bytes.
     */
    static void write(String path, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(path.getBytes(StandardCharsets.US_ASCII));
        // Integer.toHexString treats the int as unsigned and drops leading zeros, so a CRC of
        // 0x00001234 gives "f1234" and one with the top bit set gives a full eight digits.
        String name = "f" + Integer.toHexString((int) crc.getValue());
        Files.write(RAW.resolve(name), data);
        System.out.println(name + "  " + path + "  " + data.length + " bytes");
    }

    // ---- res.dat ------------------------------------------------------------------------------

    static void writeData() throws Exception {
        // payload[i] is the exact bytes of entry i, or null for an empty one; type[i] is its type
        // byte.
        byte[][] payload = new byte[ENTRIES][];
        int[] type = new int[ENTRIES];
        java.util.Arrays.fill(type, TYPE_NONE);
        Map<Integer, String> specs = spriteSpecs();
        // Every id below FIRST_FONT gets a sprite; an id with no SPRITES line gets the default
        // spec, whose "*" colour makes sprite call ownColour.
        for (int id = 0; id < FIRST_FONT; id++) {
            String spec = specs.get(id);
            payload[id] = sprite(spec != null ? spec : "32x32 rect*4 *", id);
            type[id] = 0;
        }
        for (int i = 0; i < FONT_SIZES.length; i++) {
            byte[][] font = font(FONT_SIZES[i]);
            // The font data is wrapped with a dataEntry header and typed as data, while the glyph
            // page is stored bare as type 0, the same form as a sprite.
            payload[FIRST_FONT + i] = dataEntry(font[0]);
            type[FIRST_FONT + i] = TYPE_DATA;
            payload[FIRST_GLYPHS + i] = font[1];
            type[FIRST_GLYPHS + i] = 0;
        }
        List<String> levels = levels();
        // Level blocks beyond LEVELS are dropped; if the file has fewer, the remaining level ids
        // stay empty.
        for (int k = 0; k < levels.size() && k < LEVELS; k++) {
            payload[FIRST_LEVEL + k] = dataEntry(levels.get(k).getBytes(StandardCharsets.US_ASCII));
            type[FIRST_LEVEL + k] = TYPE_DATA;
        }
        // Indices run 1..size, and the count byte written below is size + 1, so 254 colours is the
        // most one byte can hold.
        if (palette.size() > 254)
            throw new IllegalStateException("too many colours: " + palette.size());

        // Palette 0 holds every colour; palettes 1..32 exist for GameCanvas.cacheResources, which
        // builds the palettes 0 to 32 it lists.
        ByteArrayOutputStream pals = new ByteArrayOutputStream();
        // Header of the palette block: one count byte per palette, palette 0 first with its
        // colours plus the transparent slot 0, then a count of 2 for each of the other 32.
        pals.write(palette.size() + 1);
        for (int i = 1; i < PALETTES; i++)
            pals.write(2);
        // Palette 0's colours follow as 2-byte little-endian 555 values, starting at index 1; slot
        // 0 has no stored colour.
        for (int c : palette)
            le(pals, c, 2);
        // Each of palettes 1..32 gets the single value 0x7FFF, all three 5-bit channels at 31.
        for (int i = 1; i < PALETTES; i++)
            le(pals, 0x7FFF, 2);

        // Bodies start after the 6-byte header (3 bytes size, 2 entry count, 1 palette count), 4
        // bytes per table row (3 offset, 1 type) and the palette block: 6 + 260 * 4 = 1046 bytes
        // plus the palettes.
        int offset = 6 + ENTRIES * 4 + pals.size();
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < ENTRIES; i++) {
            // An empty entry gets the same offset as the entry after it, so its length comes out
            // as zero.
            le(table, offset + body.size(), 3);
            table.write(type[i]);
            if (payload[i] != null)
                body.write(payload[i]);
        }
        // The whole file length, header included, goes into the first three bytes.
        int size = offset + body.size();
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        le(all, size, 3);
        le(all, ENTRIES, 2);
        all.write(PALETTES);
        all.write(table.toByteArray());
        all.write(pals.toByteArray());
        all.write(body.toByteArray());
        byte[] data = all.toByteArray();
        // The reader switches to the next file (suffix B, C, ...) every 262144 bytes.
        for (int part = 0; part * 262144 < data.length; part++) {
            // Example: 600000 bytes give res.datA with bytes 0..262143, res.datB with
            // 262144..524287 and res.datC with the last 75712.
            int end = Math.min(data.length, (part + 1) * 262144);
            write("/res.dat" + (char) ('A' + part), java.util.Arrays.copyOfRange(data, part * 262144, end));
        }
    }

    /** An entry GameCore.loadEntry returns: a flag byte, a 3-byte size, the bytes. */
    static byte[] dataEntry(byte[] bytes) {
        // Example: 10 bytes of input give 00 0A 00 00 and then the 10 bytes; the 3-byte size caps
        // an entry below 16 MB.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        le(out, bytes.length, 3);
        out.writeBytes(bytes);
        return out.toByteArray();
    }

    /**
     * Each block of levels.txt becomes one level entry, in file order, and level k goes to entry
     * FIRST_LEVEL + k.
     */
    static List<String> levels() throws IOException {
        List<String> blocks = new ArrayList<>();
        Path file = Paths.get("tools/levels.txt");
        if (!Files.exists(file)) {
            System.out.println("tools/levels.txt not found: no level entries");
            return blocks;
        }
        // Removing carriage returns first lets files with Windows line ends split the same way.
        // Decoding as US-ASCII turns bytes above 127 into replacement characters, which come out
        // as '?' when writeData encodes the block again.
        String text = new String(Files.readAllBytes(file), StandardCharsets.US_ASCII).replace("\r", "");
        // Blocks are split at a line that is empty or holds only spaces or tabs; several such
        // lines in a row leave empty blocks, which the check below skips.
        for (String block : text.split("\n[ \t]*\n"))
            if (!block.trim().isEmpty())
                blocks.add(block.replaceAll("^\n+|\n+$", ""));
        return blocks;
    }

    static Map<Integer, String> spriteSpecs() {
        Map<Integer, String> specs = new LinkedHashMap<>();
        for (String line : SPRITES.split("\n")) {
            line = line.trim();
            if (line.isEmpty())
                continue;
            // The id field runs up to the first space: "154-159" covers ids 154 to 159, and a
            // single id has first equal to last.
            String ids = line.substring(0, line.indexOf(' '));
            String rest = line.substring(ids.length()).trim();
            String[] range = ids.split("-");
            int first = Integer.parseInt(range[0]);
            int last = Integer.parseInt(range[range.length - 1]);
            // put replaces, so if two lines name the same id, the later one wins.
            for (int id = first; id <= last; id++)
                specs.put(id, rest);
        }
        return specs;
    }

    /**
     * A sprite entry in the PageCache format 0x0108: byte pixels (palette indices, 0 is
     * transparent), every frame one size, all frames RLE-compressed in one run.
     */
    static byte[] sprite(String spec, int id) {
        // Example: "24x24  up down left right  #FFD020" gives a 24x24 size, the colour FFD020 and
        // four frames; "rect*3" in the middle adds three "rect" frames.
        String[] parts = spec.trim().split("\\s+");
        String[] size = parts[0].split("x");
        int w = Integer.parseInt(size[0]), h = Integer.parseInt(size[1]);
        String colour = parts[parts.length - 1];
        // "*" asks for a colour chosen by id; any other colour field must be '#' followed by hex
        // digits.
        int base = colour.equals("*") ? ownColour(id) : Integer.parseInt(colour.substring(1), 16);
        List<String> frames = new ArrayList<>();
        for (int i = 1; i < parts.length - 1; i++) {
            String f = parts[i];
            int star = f.indexOf('*');
            int n = star < 0 ? 1 : Integer.parseInt(f.substring(star + 1));
            for (int k = 0; k < n; k++)
                frames.add(star < 0 ? f : f.substring(0, star));
        }
        byte[] pixels = new byte[w * h * frames.size()];
        for (int f = 0; f < frames.size(); f++) {
            String shape = frames.get(f);
            int rgb = base;
            int hash = shape.indexOf('#');
            if (hash >= 0) {
                rgb = Integer.parseInt(shape.substring(hash + 1), 16);
                shape = shape.substring(0, hash);
            } else if (f > 0 && shape.equals(frames.get(0)) && (f & 1) == 1) {
                rgb = shade(rgb, 0.75);
            }
            // An ARGB image starts fully transparent, so whatever the shape leaves out becomes
            // transparent pixels.
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            drawShape(g, shape, f, w, h, rgb);
            g.dispose();
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int argb = img.getRGB(x, y);
                    // Frames are stacked vertically in one array, frame f row y starting at (f * h
                    // + y) * w. Alpha below 128 becomes index 0; any other pixel goes through
                    // colourIndex, which can grow the palette.
                    pixels[(f * h + y) * w + x] = (byte) ((argb >>> 24) < 128 ? 0 : colourIndex(argb & 0xFFFFFF));
                }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header: format, frame count, the low bytes of width and height, then one byte holding
        // height's bits above 8 in its high nibble and width's in its low nibble. Example: 200x80
        // gives C8 50 00.
        le(out, 0x0108, 2);
        le(out, frames.size(), 2);
        out.write(w & 0xFF);
        out.write(h & 0xFF);
        out.write(((h >> 8) << 4) | (w >> 8));
        // All frames are compressed as one run, so a run can carry on across a frame boundary.
        rle(pixels, out);
        return out.toByteArray();
    }

    static void drawShape(Graphics2D g, String shape, int frame, int w, int h, int rgb) {
        // ":p" is removed before the "i" test, so "ioval:p" is a pressed icon: darkened to 55% and
        // drawn 2 pixels lower, with a shorter height that keeps the bottom edge in place.
        boolean pressed = shape.endsWith(":p");
        if (pressed) {
            shape = shape.substring(0, shape.length() - 2);
            rgb = shade(rgb, 0.55);
        }
        int x = 0, y = pressed ? 2 : 0, cw = w, ch = pressed ? h - 2 : h;
        if (shape.startsWith("i")) {
            shape = shape.substring(1);
            // The icon is a square two thirds of the shorter side, centred. Example: 72x42 gives s
            // = 28 at x = 22, y = 7, or y = 9 when pressed.
            int s = Math.min(w, h) * 2 / 3;
            x = (w - s) / 2;
            y = (h - s) / 2 + (pressed ? 2 : 0);
            cw = ch = s;
        }
        g.setColor(new Color(rgb));
        switch (shape) {
            case "rect" -> g.fillRect(x, y, cw, ch);
            // The corner arc is half the shorter side of the shape.
            case "rrect" -> g.fillRoundRect(x, y, cw, ch, Math.min(cw, ch) / 2, Math.min(cw, ch) / 2);
            case "oval" -> g.fillOval(x, y, cw, ch);
            // The body is filled, then two nested 1-pixel borders are drawn on its inside edge at
            // 60% shade.
            case "brect" -> {
                g.fillRect(x, y, cw, ch);
                g.setColor(new Color(shade(rgb, 0.6)));
                g.drawRect(x, y, cw - 1, ch - 1);
                g.drawRect(x + 1, y + 1, cw - 3, ch - 3);
            }
            case "up" -> g.fillPolygon(new int[] {x, x + cw / 2, x + cw}, new int[] {y + ch, y, y + ch}, 3);
            case "down" -> g.fillPolygon(new int[] {x, x + cw / 2, x + cw}, new int[] {y, y + ch, y}, 3);
            case "left" -> g.fillPolygon(new int[] {x + cw, x, x + cw}, new int[] {y, y + ch / 2, y + ch}, 3);
            case "right" -> g.fillPolygon(new int[] {x, x + cw, x}, new int[] {y, y + ch / 2, y + ch}, 3);
            // An 8-pixel rounded track whose top is 12 pixels above the bottom: for 105x52 it
            // spans rows 40 to 47.
            case "bar" -> g.fillRoundRect(x, y + ch - 12, cw, 8, 8, 8);
            // A 3-pixel frame along each edge; the inside stays transparent.
            case "box" -> {
                g.fillRect(x, y, cw, 3);
                g.fillRect(x, y + ch - 3, cw, 3);
                g.fillRect(x, y, 3, ch);
                g.fillRect(x + cw - 3, y, 3, ch);
            }
            // A 12-pixel dot whose centre moves a quarter of the width per frame: for 180x56,
            // frames 0, 1, 2 centre at x 45, 90, 135 and y 14.
            case "spark" -> g.fillOval(x + (frame + 1) * cw / 4 - 6, y + ch / 4 - 6, 12, 12);
            // An unknown shape name throws, so a mistyped spec stops the whole run.
            default -> throw new IllegalArgumentException("shape " + shape);
        }
    }

    /** A colour for a sprite without one: one of 16 hues, picked by id. */
    static int ownColour(int id) {
        // Multiplying by 7 modulo 16 spreads neighbouring ids over the hues: id 39 gets hue 1/16
        // and id 42 gets 6/16. The mask drops the alpha byte that HSBtoRGB sets.
        return Color.HSBtoRGB((id * 7 % 16) / 16f, 0.65f, 0.95f) & 0xFFFFFF;
    }

    static int shade(int rgb, double f) {
        // Each channel is scaled and truncated on its own: 0xF0E040 at 0.75 becomes 0xB4A830.
        return ((int) (((rgb >> 16) & 255) * f) << 16) | ((int) (((rgb >> 8) & 255) * f) << 8)
                | (int) ((rgb & 255) * f);
    }

    /** The palette index (from 1) of a colour, as the game reads it back: 5 bits a channel. */
    static int colourIndex(int rgb) {
        // Matching is done on the 555 value, so colours that differ only in the low three bits of
        // each channel share one index.
        int c = rgb555(rgb);
        int i = palette.indexOf(c);
        if (i < 0) {
            palette.add(c);
            i = palette.size() - 1;
        }
        return i + 1;
    }

    /** Red in bits 0-4, green 5-9, blue 10-14, the order PageCache.decodePixels unpacks. */
    static int rgb555(int rgb) {
        // Keeps the top 5 bits of each channel: 0xFF0000 becomes 31, 0x00FF00 becomes 0x3E0 and
        // 0x0000FF becomes 0x7C00.
        return ((rgb >> 19) & 31) | (((rgb >> 11) & 31) << 5) | (((rgb >> 3) & 31) << 10);
    }

    /** RLE as PageCache.decodeRle reads it: 0..127 repeat the next byte n + 2 times, 128..254 copy n - 127 bytes. */
    static void rle(byte[] px, ByteArrayOutputStream out) {
        int n = px.length, i = 0;
        while (i < n) {
            // A run is capped at 129 so its code, run - 2, stays within 0..127.
            int run = 1;
            while (i + run < n && run < 129 && px[i + run] == px[i])
                run++;
            // Example: five equal bytes give code 3 and the byte.
            if (run >= 2) {
                out.write(run - 2);
                out.write(px[i]);
                i += run;
                continue;
            }
            int start = i;
            // A literal stops before any byte that starts an equal pair, leaving the pair to a
            // run. When this point is reached the current byte starts no pair, so a literal holds
            // 1 to 127 bytes and its code is 128..254. Example: A B C C C gives 129 A B, then 1 C.
            while (i < n && i - start < 127 && !(i + 1 < n && px[i] == px[i + 1]))
                i++;
            out.write(127 + i - start);
            out.write(px, start, i - start);
        }
    }

    static void le(ByteArrayOutputStream out, int value, int bytes) {
        // Writes the lowest bytes first; write keeps only the low 8 bits, so higher bits beyond
        // the given byte count are dropped.
        for (int i = 0; i < bytes; i++)
            out.write(value >> (i * 8));
    }

    // ---- fonts --------------------------------------------------------------------------------

    /**
     * A font: [0] the BitmapFont data, [1] its glyph page. Glyphs 0..94 are ASCII 32..126, then
     * one per EXTRA letter; each EXTRA letter is also a composed character (its UTF-8 code, that
     * glyph, no second part), which is how BitmapFont.encodeString finds letters past ASCII.
     * Glyph pixels run from red at the top to green at the bottom, so the font's two tint colours
     * make a vertical gradient; the outline is black.
     */
    static byte[][] font(int px) throws Exception {
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_FILE)).deriveFont((float) px);
        // The 1-pixel image exists only to get the font's metrics.
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        Graphics2D pg = probe.createGraphics();
        pg.setFont(font);
        FontMetrics fm = pg.getFontMetrics();
        pg.dispose();
        String chars = ascii() + EXTRA;
        // The cell is one pixel larger than the glyph on every side, which leaves room for the
        // outline: the height adds 2 to ascent plus descent, the width adds 3 to the widest
        // advance, and the glyph is drawn at x 1 with its baseline at 1 + ascent.
        int ascent = fm.getAscent(), h = ascent + fm.getDescent() + 2;
        int w = 0;
        for (char c : chars.toCharArray())
            w = Math.max(w, fm.charWidth(c) + 3);
        byte[] pixels = new byte[w * h * chars.length()];
        byte[] advances = new byte[chars.length()];
        // Black gets its palette index here, once for the font, and every outline pixel uses it.
        int outline = colourIndex(0x000000);
        for (int glyph = 0; glyph < chars.length(); glyph++) {
            char c = chars.charAt(glyph);
            advances[glyph] = (byte) fm.charWidth(c);
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            g.setColor(Color.WHITE);
            // The text is white on the image's black background; lit tests the blue channel to
            // find the glyph's pixels.
            g.drawString(String.valueOf(c), 1, 1 + ascent);
            g.dispose();
            for (int y = 0; y < h; y++) {
                // Eight steps from red at the top to green at the bottom. Example with h = 17: row
                // 8 gives step 3, so red 146 and green 109.
                int step = y * 7 / (h - 1);
                int colour = colourIndex((255 - step * 255 / 7) << 16 | (step * 255 / 7) << 8);
                for (int x = 0; x < w; x++) {
                    int at = (glyph * h + y) * w + x;
                    // A pixel that is not lit but touches a lit pixel on one of its four sides
                    // becomes outline; every other pixel stays 0, transparent.
                    if (lit(img, x, y))
                        pixels[at] = (byte) colour;
                    else if (lit(img, x - 1, y) || lit(img, x + 1, y) || lit(img, x, y - 1) || lit(img, x, y + 1))
                        pixels[at] = (byte) outline;
                }
            }
        }
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        // The glyph page uses the same header and compression as a sprite, with one frame per
        // glyph.
        le(page, 0x0108, 2);
        le(page, chars.length(), 2);
        page.write(w & 0xFF);
        page.write(h & 0xFF);
        page.write(((h >> 8) << 4) | (w >> 8));
        rle(pixels, page);

        int ext = EXTRA.length();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(0);
        data.write(0);
        // Bit 5 of this byte carries the render mode.
        data.write(1 << 5);     // render mode 1: glyphs are drawn from the page
        data.write(1);          // bearing
        data.write(h - 1);      // line height
        data.write(95);         // ASCII glyphs
        data.write(ext);        // extended glyphs
        data.write(ext);        // composed characters
        // Each composed character is its two UTF-8 bytes, the code 128 + i and a zero. Every EXTRA
        // letter is below U+0800, so its UTF-8 form is exactly two bytes.
        for (int i = 0; i < ext; i++) {
            byte[] utf = String.valueOf(EXTRA.charAt(i)).getBytes(StandardCharsets.UTF_8);
            data.write(utf[0]);
            data.write(utf[1]);
            data.write(128 + i);
            data.write(0);
        }
        // One advance byte for each glyph, in page order.
        data.write(advances);
        data.write(new byte[chars.length()]);  // no y offsets: every glyph fills its cell
        return new byte[][] {data.toByteArray(), page.toByteArray()};
    }

    static boolean lit(BufferedImage img, int x, int y) {
        // Points outside the image count as unlit, so edge pixels can check their neighbours
        // without going out of bounds.
        return x >= 0 && y >= 0 && x < img.getWidth() && y < img.getHeight() && (img.getRGB(x, y) & 0xFF) > 127;
    }

    /**
     * The 95 printable ASCII characters, the count written at the ASCII glyphs byte.
     */
    static String ascii() {
        StringBuilder sb = new StringBuilder();
        for (char c = 32; c < 127; c++)
            sb.append(c);
        return sb.toString();
    }

    // ---- language files -----------------------------------------------------------------------

    /**
     * GameCore.initBabble's format: a 4-byte length, then an int per word from id 15 giving the
     * distance from just after that int to the word's record, and the records: 2 bytes (the id)
     * and the word as readUTF reads it. Ids without a word get "".
     */
    static void writeLanguage(String locale, int column) throws IOException {
        Map<Integer, String> words = new LinkedHashMap<>();
        int last = 0;
        for (String[] w : WORDS) {
            // Column 1 is English, column 2 French; last tracks the highest id in WORDS.
            words.put(Integer.parseInt(w[0]), w[column]);
            last = Math.max(last, Integer.parseInt(w[0]));
        }
        for (int k = 0; k < LEVELS; k++)
            words.put(LEVEL_NAMES + k, (column == 1 ? "Level " : "Niveau ") + (k + 1));
        // One slot for every id from 15 up to last: with 452 as the highest id that is 438 slots.
        int count = last - 14;
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        DataOutputStream rec = new DataOutputStream(records);
        int[] at = new int[count];
        for (int i = 0; i < count; i++) {
            String word = words.getOrDefault(15 + i, "");
            if (column == 2)
                word = word.replaceAll(" ([:;!?])", "\u00A0$1");
            for (char c : word.toCharArray())
                if ((c < 32 || c > 126) && EXTRA.indexOf(c) < 0)
                    throw new IllegalArgumentException("no glyph for '" + c + "' in word " + (15 + i));
            at[i] = records.size();
            rec.writeShort(15 + i);
            // writeUTF writes a 2-byte length and then the characters in Java's modified UTF-8.
            rec.writeUTF(word);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        for (int i = 0; i < count; i++)
            out.writeInt(count * 4 - (i + 1) * 4 + at[i]);
        out.write(records.toByteArray());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The length counts the offsets and records but not these 4 bytes; DataOutputStream is
        // big-endian, unlike the little-endian res.dat.
        new DataOutputStream(file).writeInt(body.size());
        file.write(body.toByteArray());
        write("/language." + locale, file.toByteArray());
    }

    // ---- logo and sounds ----------------------------------------------------------------------

    static void writeLogo() throws Exception {
        // A 128x64 white image with a blue rounded rectangle inset 4 pixels on each side.
        BufferedImage img = new BufferedImage(128, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 128, 64);
        g.setColor(new Color(0x1B3C8C));
        g.fillRoundRect(4, 4, 120, 56, 20, 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        write("/C2M_logo.png", out.toByteArray());
    }

    /**
     * A format 0 MIDI file, 120 beats a minute, 96 ticks a beat: the program, then eighth notes of
     * a rising and falling arpeggio on the base note, filling the given seconds.
     */
    static byte[] midi(int program, int note, int seconds) {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Each event starts with its delta time; this one is a program change on channel 0 at time
        // 0.
        track.writeBytes(new byte[] {0, (byte) 0xC0, (byte) program});
        // Offsets of a major triad and octave going up and down: base 60 plays 60 64 67 72 67 64
        // and repeats.
        int[] steps = {0, 4, 7, 12, 7, 4};
        // At the default 120 beats a minute a beat lasts half a second, so a 48-tick eighth note
        // lasts 0.25 s and four notes fill each second.
        for (int i = 0; i < seconds * 4; i++) {
            int key = note + steps[i % steps.length];
            // Note on with velocity 96 at delta 0, then note off after 48 ticks; 48 is below 128,
            // so one byte holds the delta.
            track.writeBytes(new byte[] {0, (byte) 0x90, (byte) key, 96, 48, (byte) 0x80, (byte) key, 0});
        }
        // The end-of-track meta event is required to close the track.
        track.writeBytes(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header: chunk length 6, format 0, one track, 96 ticks per beat; there is no tempo event,
        // so players use the standard default of 120 beats a minute.
        out.writeBytes(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96});
        out.writeBytes(new byte[] {'M', 'T', 'r', 'k'});
        int n = track.size();
        // The track length is written big-endian, as MIDI chunk lengths are.
        out.writeBytes(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        out.writeBytes(track.toByteArray());
        return out.toByteArray();
    }
}
