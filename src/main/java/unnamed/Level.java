package unnamed;

/**
 * One level, held in static state like LevelMap. The layout is entry 220 + (flags & 0xFF) of the
 * data file: a line "par throws", then rows of 32 px tiles (. air, # rock, B block, T target,
 * P thrower). A throw flies under gravity and stops at the first tile it hits: a block breaks, a
 * target is rescued. Positions and speeds are fixed point with 7 fraction bits, as in
 * SpriteEffects; angles use 4096 units a turn, 0 pointing right and 1024 straight up.
 */
public class Level {

    static int screenWidth, screenHeight, centerX, centerY;
    static GraphicsCanvas graphics;
    static GameCanvas game;

    static final int MUSIC = 2, SFX_THROW = 3, SFX_BREAK = 4, SFX_RESCUE = 5, SFX_WON = 6, SFX_LOST = 7;
    static final int GRAVITY = 48, SPEED = 1792, TURN = 32, MIN_ANGLE = -256, MAX_ANGLE = 2304;
    static final int LEFT = 0x10001, RIGHT = 0x40002, UP = 0x4004, DOWN = 0x100008;

    static int levelFlags;
    static String layoutText;
    static byte[][] tiles;
    static int rows, cols, par, throwsTotal, throwsLeft, targetsLeft, throwerX, throwerY;
    static int aimAngle, holdFrames, tick, throwTick, result, resultTimer, viewX, viewY;
    static boolean aiming, flying;
    static int[] shot;

    static void attachGame(GameCanvas g) {
        game = g;
    }

    static void start(int flags) {
        levelFlags = flags;
    }

    static void preload() {
        clear();
    }

    static void loadLevel() {
        byte[] data = GameCore.loadEntry(220 + (levelFlags & 0xFF));
        layoutText = new String(data, GameCore.entryOffset, GameCore.entrySize);
    }

    static void initLevel() {
        String[] lines = layoutText.trim().split("\n");
        String[] head = lines[0].trim().split(" +");
        par = Integer.parseInt(head[0]);
        throwsTotal = Integer.parseInt(head[1]);
        rows = lines.length - 1;
        cols = lines[1].trim().length();
        tiles = new byte[rows][cols];
        targetsLeft = 0;
        for (int r = 0; r < rows; r++) {
            String row = lines[r + 1].trim();
            for (int c = 0; c < cols; c++) {
                byte t = c < row.length() ? (byte) row.charAt(c) : (byte) '.';
                if (t == 'T')
                    targetsLeft++;
                if (t == 'P') {
                    throwerX = c;
                    throwerY = r;
                    t = '.';
                }
                tiles[r][c] = t;
            }
        }
    }

    static void startLevel() {
        throwsLeft = throwsTotal;
        flying = false;
        aiming = false;
        result = 0;
        holdFrames = 0;
        tick = 0;
        throwTick = -6;
        // The first aim points toward the wider side of the grid.
        aimAngle = throwerX * 2 < cols ? 512 : 1536;
        SpriteEffects.clear();
    }

    static void restart() {
        initLevel();
        startLevel();
    }

    static void clear() {
        tiles = null;
        flying = false;
        result = 0;
        SpriteEffects.clear();
        MenuScreen.clearPanel();
    }

    static void enter() {
        holdFrames = 0;
        GameCanvas.dragDx = 0;
        GameCanvas.dragDy = 0;
    }

    static void resume() {
        setButtons();
        if (GameCanvas.currentTune != MUSIC)
            GameCanvas.playMusic(MUSIC, true);
    }

    static void pause() {
        // stopSfx stops the sound (GameCore.stopSound); the engine suspends the music.
        for (int i = SFX_THROW; i <= SFX_LOST; i++)
            GameCanvas.stopSfx(i);
    }

    static void setButtons() {
        int left = result != 0 ? -1 : aiming ? 11 : 10;
        int right = result != 0 ? -1 : aiming ? 12 : 9;
        if (GameCanvas.leftButtonWord != left || GameCanvas.rightButtonWord != right)
            game.setButtons(left, right, -1);
    }

    static void update() {
        tick++;
        SpriteEffects.update();
        int keys = GameCanvas.keysPressed;
        if (result != 0) {
            // The panel stays at least 10 frames; a key or 50 frames return to the map.
            if (++resultTimer > 50 || (resultTimer > 10 && (keys & 0x610) != 0)) {
                clear();
                game.switchState(3);
            }
            return;
        }
        // BACK and the right soft key share bit 0x400; only BACK is held in keysCurrent.
        if ((keys & 0x400) != 0 && (!aiming || (GameCanvas.keysCurrent & 0x400) != 0)) {
            game.switchState(6);
            return;
        }
        if ((keys & 0x200) != 0)
            aiming = !aiming;
        if (flying) {
            fly();
        } else {
            int held = GameCanvas.keysCurrent & (LEFT | RIGHT | UP | DOWN);
            holdFrames = held == 0 ? 0 : holdFrames + 1;
            // A press turns one step; a key held past 6 frames turns a step every frame.
            int act = holdFrames > 6 ? held : keys;
            if ((act & LEFT) != 0)
                turn(TURN);
            if ((act & RIGHT) != 0)
                turn(-TURN);
            if ((act & UP) != 0)
                raise(TURN);
            if ((act & DOWN) != 0)
                raise(-TURN);
            if (GameCanvas.pointerDown && (GameCanvas.dragDx | GameCanvas.dragDy) != 0) {
                turn(-GameCanvas.dragDx * 8);
                raise(-GameCanvas.dragDy * 8);
                GameCanvas.dragDx = 0;
                GameCanvas.dragDy = 0;
                aiming = true;
            }
            if ((act & (LEFT | RIGHT | UP | DOWN)) != 0)
                aiming = true;
            if ((keys & 16) != 0 || (keys & 0x400) != 0)
                launch();
        }
        setButtons();
    }

    static void turn(int d) {
        aimAngle = Math.max(MIN_ANGLE, Math.min(MAX_ANGLE, aimAngle + d));
    }

    /** Moves the aim toward straight up (d > 0) or down, on the side it faces. */
    static void raise(int d) {
        if (aimAngle < 1024 || (aimAngle == 1024 && d < 0))
            aimAngle = Math.min(aimAngle + d, 1024);
        else
            aimAngle = Math.max(aimAngle - d, 1024);
        turn(0);
    }

    /** A throw at the given angle as it leaves the thrower's hand: x, y, vx, vy. */
    static int[] aim(int angle) {
        return new int[] { (throwerX * 32 + 16) << 7, (throwerY * 32 + 6) << 7,
                SPEED * SpriteEffects.sin(angle + 1024) >> 10, -SPEED * SpriteEffects.sin(angle) >> 10 };
    }

    static void launch() {
        shot = aim(aimAngle);
        flying = true;
        throwsLeft--;
        aiming = false;
        throwTick = tick;
        GameCanvas.playSfx(SFX_THROW);
    }

    /**
     * One frame of a throw's flight, in steps of at most 8 px so no tile is jumped over. Returns
     * -1 while it flies, -2 when it leaves the grid (it flies on over the top), else the index
     * (row * cols + column) of the first tile that is not air; the tiles are left as they are.
     */
    static int move(int[] s) {
        int steps = (Math.max(Math.abs(s[2]), Math.abs(s[3])) >> 10) + 1;
        for (int i = 0; i < steps; i++) {
            s[0] += s[2] / steps;
            s[1] += s[3] / steps;
            int tx = s[0] >> 12;
            int ty = s[1] >> 12;
            if (s[0] < 0 || tx >= cols || ty >= rows)
                return -2;
            if (s[1] >= 0 && tiles[ty][tx] != '.')
                return ty * cols + tx;
        }
        s[3] += GRAVITY;
        return -1;
    }

    /** A block that is hit breaks, a target that is hit is rescued; a throw ends at any hit. */
    static void fly() {
        int hit = move(shot);
        if (hit == -1)
            return;
        flying = false;
        if (hit >= 0) {
            int tx = hit % cols;
            int ty = hit / cols;
            int cx = (tx * 32 + 16) << 7;
            int cy = (ty * 32 + 16) << 7;
            if (tiles[ty][tx] == 'B') {
                tiles[ty][tx] = '.';
                SpriteEffects.spawnBurst(cx, cy, tx, ty - 1, 1, 2, 3, 2, 6, 2);
                GameCanvas.playSfx(SFX_BREAK);
            } else if (tiles[ty][tx] == 'T') {
                tiles[ty][tx] = '.';
                targetsLeft--;
                for (int i = 0; i < 8; i++)
                    SpriteEffects.spawnSprite(24, cx, cy, 0, 0);
                SpriteEffects.spawnAt(cx, cy);
                GameCanvas.playSfx(SFX_RESCUE);
            }
        }
        if (targetsLeft == 0)
            finish(true);
        else if (throwsLeft == 0)
            finish(false);
    }

    /** 4 at par or fewer throws, then one less for each throw above it, at least 1. */
    static int scoreFor(int used) {
        return used <= par ? 4 : Math.max(1, 4 - (used - par));
    }

    static void storeScore(int score) {
        if (score > GameCanvas.levelScores[levelFlags & 0xFF])
            GameCanvas.levelScores[levelFlags & 0xFF] = score;
    }

    static void finish(boolean won) {
        result = won ? 1 : 2;
        resultTimer = 0;
        aiming = false;
        if (won) {
            storeScore(scoreFor(throwsTotal - throwsLeft));
            GameCanvas.saveGameData();
        }
        GameCanvas.playSfx(won ? SFX_WON : SFX_LOST);
        MenuScreen.showPanel(won ? 450 : 451, 10);
    }

    static void paint() {
        if (tiles == null)
            return;
        GraphicsCanvas g = graphics;
        PageCache[] sprites = GameCanvas.spriteTable;
        // The grid sits above the soft keys and is centred, or follows the throw when wider.
        int focus = flying ? shot[0] >> 7 : throwerX * 32 + 16;
        viewX = (screenWidth - (cols << 5)) / 2;
        if (viewX < 0)
            viewX = Math.max(screenWidth - (cols << 5), Math.min(0, centerX - focus));
        viewY = screenHeight - 24 - (rows << 5);
        int seaY = viewY + (rows << 5);
        SpriteEffects.drawFilled(g, 0, seaY, 0x4FB4F0, 0xD2EEFA);
        g.setColor(0x1E64B4);
        g.fillRect(0, seaY, screenWidth, screenHeight - seaY);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int x = viewX + (c << 5);
                int y = viewY + (r << 5);
                if (tiles[r][c] == '#' || tiles[r][c] == 'B')
                    sprites[50].drawPageAt(g, x, y, tiles[r][c] == '#' ? 0 : 1, 0);
                else if (tiles[r][c] == 'T')
                    sprites[51].drawPageAt(g, x + 16, y + 32, (tick >> 3) & 1, 33);
            }
        }
        sprites[52].drawPageAt(g, viewX + throwerX * 32 + 16, viewY + throwerY * 32 + 32,
                tick - throwTick < 6 ? 1 : 0, aimAngle > 1024 ? 545 : 33);
        if (aiming && !flying) {
            // The aim line: a dot every third frame of the coming flight, up to what it hits.
            int[] s = aim(aimAngle);
            g.setColor(0xFFFFFF);
            for (int i = 1; i <= 24 && move(s) == -1; i++) {
                if (i % 3 == 0)
                    g.fillRect(viewX + (s[0] >> 7) - 1, viewY + (s[1] >> 7) - 1, 3, 3);
            }
        }
        if (flying)
            sprites[53].drawPageAt(g, viewX + (shot[0] >> 7), viewY + (shot[1] >> 7), 0, 3);
        SpriteEffects.render(g, -viewX, -viewY);
        GameCanvas.fontTable[0].drawString(g, GameCanvas.getWord(452) + throwsLeft, 4, 2, 20);
        if (result != 0)
            MenuScreen.paintPanel();
    }
}
