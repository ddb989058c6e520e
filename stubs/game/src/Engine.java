// Part of the stand-in for the original game, which can't be had here.
// The engine: game canvas, main loop, menus, input, update and drawing.

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class Engine extends GameCanvas implements Runnable {

    static final int SOUND_QUESTION = 0, TITLE = 1, LOADING = 2, PLAYING = 6, PAUSE_MENU = 7;
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int SPEED = 1024, NPC_SPEED = 512;
    // facing 0 down, 1 up, 2 left, 3 right
    static final int[] DX = {0, 0, -1, 1}, DY = {1, -1, 0, 0};
    static final String[] YES_NO = {"Yes", "No"};
    static final String[] TITLE_ITEMS = {"New game", "Continue", "Quit"};
    static final String[] PAUSE_ITEMS = {"Resume", "Save", "Quit"};
    static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    static Engine instance;
    static boolean running;
    static int state;
    // render animation counter, one per loop pass
    static int tick;
    static Random rnd = new Random();
    // [0] bit 0: cottage door open; [1] number of talks
    static int[] objectStateMasks = new int[16];
    static int camX, camY;
    static int menuSel;
    static int lastKey;
    static int keys;
    static boolean paused;
    static int pendingSound = -1;
    static short[] imageTable;
    static Image[][] images;
    static Image[][][] sheetImages;
    static final Object lock = new Object();
    static long playStart;
    static int playSeconds;
    // the NPC row near the player (marked, greeted by FIRE), -1 none
    static int talkTarget = -1;
    static String message;
    static int messageTicks;
    static boolean talking;           // the message shown is an NPC's line
    static int picking, pickDoor;     // ticks left picking the lock of door pickDoor

    Engine() {
        super(false);
        instance = this;
        state = SOUND_QUESTION;
        menuSel = 0;
        initImages();
    }

    // ---- resources ----

    static void initImages() {
        try {
            DataInputStream in = new DataInputStream(Engine.class.getResourceAsStream("/a"));
            imageTable = new short[in.readShort()];
            for (int i = 0; i < imageTable.length; i++) imageTable[i] = in.readShort();
            in.close();
            images = new Image[imageTable.length / 11][2];
            sheetImages = new Image[1][1][1];
            sheetImages[0][0][0] = Image.createImage("/sprites.png");
        } catch (IOException e) {
            System.out.println("[game] images: " + e);
        }
    }

    static boolean isThemed(int ts) {
        return imageTable[ts * 11 + 4] == 5;
    }

    // Sheet n is "/t<n>.png", its variant v > 0 "/t<n>_<v>.png".
    static Image loadTileset(int ts, int v) {
        if (images[ts][v] == null) {
            int n = imageTable[ts * 11];
            try {
                images[ts][v] = Image.createImage(v == 0 ? "/t" + n + ".png" : "/t" + n + "_" + v + ".png");
            } catch (IOException e) {
                System.out.println("[game] tileset " + ts + "/" + v + ": " + e);
            }
        }
        return images[ts][v];
    }

    static Image sheet(int ts) {
        return images[ts][isThemed(ts) ? World.theme : 0];
    }

    // ---- loop ----

    public void run() {
        while (running) {
            long t0 = System.currentTimeMillis();
            input();
            if (!paused) update();
            if (pendingSound >= 0) {
                Sound.play(pendingSound);
                pendingSound = -1;
            }
            draw(getGraphics());
            flushGraphics();
            tick++;
            long dt = System.currentTimeMillis() - t0;
            try {
                Thread.sleep(Math.max(1, 100 - dt));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void keyPressed(int code) {
        lastKey = code;
    }

    protected void hideNotify() {
        paused = true;
    }

    protected void showNotify() {
        paused = false;
    }

    static void input() {
        keys = instance.getKeyStates();
    }

    // ---- update ----

    static void update() {
        synchronized (lock) {
            int key = lastKey;
            lastKey = 0;
            int action = key == 0 ? 0 : instance.getGameAction(key);
            if (messageTicks > 0) messageTicks--;
            int choice;
            switch (state) {
                case SOUND_QUESTION:
                    if ((choice = choose(key, action, 2)) >= 0) {
                        Sound.enabled = choice == 0;
                        if (Sound.enabled) pendingSound = Sound.MUSIC;
                        state = TITLE;
                        menuSel = 0;
                    }
                    break;
                case TITLE:
                    choice = choose(key, action, 3);
                    if (choice == 0) newGame();
                    else if (choice == 1) continueGame();
                    else if (choice == 2) Midlet.quit();
                    break;
                case PLAYING:
                    if (key == SOFT_RIGHT) {
                        state = PAUSE_MENU;
                        menuSel = 0;
                    } else {
                        play(action);
                    }
                    break;
                case PAUSE_MENU:
                    choice = key == SOFT_RIGHT ? 0 : choose(key, action, 3);
                    if (choice == 0) state = PLAYING;
                    else if (choice == 1) {
                        save();
                        state = PLAYING;
                    } else if (choice == 2) Midlet.quit();
                    break;
                default:
                    break;
            }
        }
    }

    // Moves the menu selection; returns the chosen item on FIRE or SOFT_LEFT, else -1.
    static int choose(int key, int action, int n) {
        if (action == UP) menuSel = (menuSel + n - 1) % n;
        else if (action == DOWN) menuSel = (menuSel + 1) % n;
        else if (action == FIRE || key == SOFT_LEFT) return menuSel;
        return -1;
    }

    static void startLoad(int map, int tx, int ty) {
        state = LOADING;
        Loader.progress = 0;
        new Thread(new Loader(map, tx, ty)).start();
    }

    static void newGame() {
        for (int i = 0; i < objectStateMasks.length; i++) objectStateMasks[i] = 0;
        playStart = System.currentTimeMillis();
        startLoad(1, 9, 10);
    }

    static void continueGame() {
        try {
            RecordStore rs = RecordStore.openRecordStore("save", false);
            byte[] b = rs.getRecord(1);
            rs.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
            int map = in.readByte(), x = in.readByte(), y = in.readByte();
            objectStateMasks[0] = in.readInt();
            objectStateMasks[1] = in.readInt();
            playStart = System.currentTimeMillis() - in.readInt() * 1000L;
            startLoad(map, x, y);
        } catch (Exception e) {
            say("No saved game");
        }
    }

    static void save() {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bo);
            out.writeByte(World.mapId);
            out.writeByte(World.player[6] >> 12);
            out.writeByte(World.player[7] >> 12);
            out.writeInt(objectStateMasks[0]);
            out.writeInt(objectStateMasks[1]);
            out.writeInt(playSeconds);
            byte[] b = bo.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("save", true);
            if (rs.getNumRecords() == 0) rs.addRecord(b, 0, b.length);
            else rs.setRecord(1, b, 0, b.length);
            rs.closeRecordStore();
            say("Game saved");
        } catch (Exception e) {
            System.out.println("[game] save: " + e);
            say("Save failed");
        }
    }

    static void say(String text) {
        message = text;
        messageTicks = 20;
        talking = false;
    }

    // One tick of play: player, NPCs, interaction, camera.
    static void play(int action) {
        int[] p = World.player;
        playSeconds = (int) ((System.currentTimeMillis() - playStart) / 1000);
        World.applyDoors(World.grid, World.doors);
        if (picking > 0 && --picking == 0) toggleDoor(pickDoor);
        if (picking == 0 && atTarget(p)) {    // the player kneels at a lock until it gives
            int dir = (keys & UP_PRESSED) != 0 ? 1 : (keys & DOWN_PRESSED) != 0 ? 0
                    : (keys & LEFT_PRESSED) != 0 ? 2 : (keys & RIGHT_PRESSED) != 0 ? 3 : -1;
            if (dir >= 0) {
                p[1] = dir;
                int tx = (p[4] >> 12) + DX[dir], ty = (p[5] >> 12) + DY[dir];
                if (free(tx, ty, 0)) {
                    p[6] = tx << 12;
                    p[7] = ty << 12;
                }
            }
        }
        if (step(p, SPEED)) {
            int d = World.doorAt(p[4] >> 12, p[5] >> 12);
            if (d >= 0) {
                int[] door = World.doors[d];
                startLoad(door[2], door[3], door[4]);
                return;
            }
        }
        for (int i = 1; i < World.entities.length; i++) wander(i);
        talkTarget = npcNear();
        if (action == FIRE) interact();
        camera();
    }

    static boolean atTarget(int[] e) {
        return e[4] == e[6] && e[5] == e[7];
    }

    // Moves an entity toward its target; true when it has just arrived.
    static boolean step(int[] e, int speed) {
        if (atTarget(e)) return false;
        e[4] += Math.max(-speed, Math.min(speed, e[6] - e[4]));
        e[5] += Math.max(-speed, Math.min(speed, e[7] - e[5]));
        e[2] = (e[2] + 1) & 3;
        if (!atTarget(e)) return false;
        e[2] = 0;
        return true;
    }

    static void wander(int i) {
        int[] e = World.entities[i];
        if (atTarget(e) && rnd.nextInt(4) == 0) {
            int dir = rnd.nextInt(4);
            e[1] = dir;
            int tx = (e[4] >> 12) + DX[dir], ty = (e[5] >> 12) + DY[dir];
            if (free(tx, ty, i) && World.doorAt(tx, ty) < 0) {
                e[6] = tx << 12;
                e[7] = ty << 12;
            }
        }
        step(e, NPC_SPEED);
    }

    // A walkable cell that no other entity stands on or walks to.
    static boolean free(int tx, int ty, int self) {
        if (!World.walkable(tx, ty)) return false;
        int x = tx << 12, y = ty << 12;
        for (int i = 0; i < World.entities.length; i++) {
            int[] e = World.entities[i];
            if (i == self) continue;
            if (Math.abs(e[4] - x) < 4096 && Math.abs(e[5] - y) < 4096) return false;
            if (e[6] == x && e[7] == y) return false;
        }
        return true;
    }

    // The NPC within one tile of the player, or -1.
    static int npcNear() {
        int[] p = World.player;
        for (int i = 1; i < World.entities.length; i++) {
            int[] e = World.entities[i];
            if (Math.abs(e[4] - p[4]) + Math.abs(e[5] - p[5]) <= 5120) return i;
        }
        return -1;
    }

    // FIRE opens or closes the door in front of the player, else greets a nearby NPC.
    static void interact() {
        int[] p = World.player;
        int d = World.doorAt((p[6] >> 12) + DX[p[1]], (p[7] >> 12) + DY[p[1]]);
        if (d >= 0 && World.doors[d][5] >= 0) {
            if ((objectStateMasks[0] >> World.doors[d][5] & 1) == 0) {
                picking = 6;
                pickDoor = d;
                say("Picking the lock...");
            } else {
                toggleDoor(d);
            }
        } else if (talkTarget > 0) {
            int[] e = World.entities[talkTarget];
            e[1] = p[1] < 2 ? 1 - p[1] : 5 - p[1];
            objectStateMasks[1]++;
            pendingSound = Sound.FX;
            say(e[0] == 1 ? "Fine weather today." : "Mind the pond!");
            talking = true;
        }
    }

    static void toggleDoor(int d) {
        int bit = World.doors[d][5];
        objectStateMasks[0] ^= 1 << bit;
        World.applyDoors(World.grid, World.doors);
        pendingSound = Sound.FX;
        say((objectStateMasks[0] >> bit & 1) != 0 ? "The door opens." : "The door closes.");
    }

    // The screen's top-left in world pixels, centred on the player and kept inside the map.
    static void camera() {
        int[] p = World.player;
        camX = clampCamera((p[4] * World.TILE >> 12) + 8 - instance.getWidth() / 2, World.mapW * World.TILE - instance.getWidth());
        camY = clampCamera((p[5] * World.TILE >> 12) + 8 - instance.getHeight() / 2, World.mapH * World.TILE - instance.getHeight());
    }

    static int clampCamera(int c, int max) {
        return max < 0 ? max / 2 : Math.max(0, Math.min(max, c));
    }

    // ---- drawing ----

    static void draw(Graphics g) {
        synchronized (lock) {
            int w = instance.getWidth(), h = instance.getHeight();
            g.setClip(0, 0, w, h);
            g.setColor(0x000000);
            g.fillRect(0, 0, w, h);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            if (state == SOUND_QUESTION) {
                drawMenu(g, w, h, "Sound on?", YES_NO);
            } else if (state == TITLE) {
                g.setColor(0x203048);
                g.fillRect(0, 0, w, h);
                g.setColor(0xF0D070);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                g.drawString(Midlet.title, w / 2, h / 5, Graphics.TOP | Graphics.HCENTER);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                drawMenu(g, w, h, "Main menu", TITLE_ITEMS);
            } else if (state == LOADING) {
                drawLoading(g, w, h);
            } else if (World.grid != null) {
                drawWorld(g, w, h);
                drawHud(g, w, h);
                if (state == PAUSE_MENU) drawMenu(g, w, h, "Paused", PAUSE_ITEMS);
            }
            if (messageTicks > 0 && message != null) {
                int mw = g.getFont().stringWidth(message) + 16, fh = g.getFont().getHeight();
                g.setColor(0x000000);
                g.fillRect((w - mw) / 2, h - fh - 28, mw, fh + 8);
                g.setColor(0xFFFFFF);
                g.drawString(message, w / 2, h - fh - 24, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    static void drawWorld(Graphics g, int w, int h) {
        Image s0 = sheet(World.ts0), s1 = sheet(World.ts1);
        int cols0 = imageTable[World.ts0 * 11 + 5], cols1 = imageTable[World.ts1 * 11 + 5];
        int x0 = Math.max(0, camX >> 4), y0 = Math.max(0, camY >> 4);
        int x1 = Math.min(World.mapW - 1, (camX + w) >> 4), y1 = Math.min(World.mapH - 1, (camY + h) >> 4);
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                int cell = World.grid[y][x];
                int dx = x * World.TILE - camX, dy = y * World.TILE - camY;
                drawTile(g, s0, cols0, cell & 0xFF, cell >> 8 & 7, dx, dy);
                drawTile(g, s1, cols1, cell >> 16 & 0xFF, cell >> 24 & 7, dx, dy);
            }
        }
        Image sprites = sheetImages[0][0][0];
        for (int i = World.entities.length - 1; i >= 0; i--) {
            int[] e = World.entities[i];
            int sx = (e[4] * World.TILE >> 12) - camX, feet = (e[5] * World.TILE >> 12) - camY + World.TILE;
            int row = e[1] < 2 ? e[1] : 2;
            int bob = (e[2] & 2) != 0 ? 1 : 0;
            g.drawRegion(sprites, 0, 72, 16, 8, 0, sx, feet + 2, Graphics.BOTTOM | Graphics.LEFT);
            g.drawRegion(sprites, e[0] * 16, row * 24, 16, 24, e[1] == 2 ? 2 : 0, sx, feet - bob, Graphics.BOTTOM | Graphics.LEFT);
            if (i == talkTarget) {
                g.drawRegion(sprites, 48, 0, 16, 24, 0, sx, feet - 22 - (tick >> 2 & 1), Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    static void drawTile(Graphics g, Image sheet, int cols, int id, int transform, int x, int y) {
        if (id == 0xFF || sheet == null) return;
        int sx = id % cols * World.TILE, sy = id / cols * World.TILE;
        if (sy + World.TILE > sheet.getHeight()) return;
        g.drawRegion(sheet, sx, sy, World.TILE, World.TILE, transform, x, y, TOP_LEFT);
    }

    static void drawHud(Graphics g, int w, int h) {
        int fh = g.getFont().getHeight();
        String door = (objectStateMasks[0] & 1) != 0 ? "open" : "shut";
        String clock = playSeconds / 60 + ":" + (playSeconds % 60 < 10 ? "0" : "") + playSeconds % 60;
        g.setColor(0x101820);
        g.fillRect(0, 0, w, fh + 4);
        g.setColor(0xFFFFFF);
        String pos = (World.player[4] >> 12) + "," + (World.player[5] >> 12);
        g.drawString(World.mapName + " " + pos + "  " + clock + "  door " + door + "  talks " + objectStateMasks[1], 4, 2, TOP_LEFT);
        g.setColor(0x101820);
        g.fillRect(w - 40, h - fh - 4, 40, fh + 4);
        g.setColor(0xFFFFFF);
        g.drawString("Menu", w - 4, h - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    static void drawLoading(Graphics g, int w, int h) {
        int bw = w / 2;
        g.setColor(0xFFFFFF);
        g.drawString("Loading...", w / 2, h / 2 - 20, Graphics.TOP | Graphics.HCENTER);
        g.drawRect((w - bw) / 2 - 2, h / 2 - 2, bw + 3, 11);
        g.setColor(0x40A040);
        g.fillRect((w - bw) / 2, h / 2, bw * Loader.progress / 100, 8);
    }

    static void drawMenu(Graphics g, int w, int h, String head, String[] items) {
        int fh = g.getFont().getHeight(), lh = fh + 6;
        int bw = 140, bh = lh * (items.length + 1) + 8;
        int bx = (w - bw) / 2, by = (h - bh) / 2;
        g.setColor(0x404040);
        g.fillRect(bx - 2, by - 2, bw + 4, bh + 4);
        g.setColor(0x182030);
        g.fillRect(bx, by, bw, bh);
        g.setColor(0xF0D070);
        g.drawString(head, w / 2, by + 4, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < items.length; i++) {
            int iy = by + 4 + lh * (i + 1);
            if (i == menuSel) {
                g.setColor(0x506890);
                g.fillRect(bx + 6, iy - 2, bw - 12, lh - 2);
            }
            g.setColor(0xFFFFFF);
            g.drawString(items[i], w / 2, iy, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
