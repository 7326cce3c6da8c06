import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A loaded sprite profile: flags, image ids, the animation rows, frames and animations.
 */
public final class TileSet {
    /**
     * Bit 1 hides the actor, 2 makes its body solid, 4 puts it on the player's side, 8 lets it be
     * struck.
     */
    public int flags;
    public int[] imageIds;
    /**
     * Five bytes per animation: velocity mask, x speed, y speed, vertical speed, acceleration.
     */
    public byte[] actionData;
    /**
     * Per frame: image slot, source x, y, w, h, draw offset x, y, body box (4), attack box (4).
     */
    private short[][] frames;
    /**
     * Per animation: frame id, duration in ticks, frame id, duration...
     */
    private short[][] anims;

    /**
     * Reads a profile in the layout that tools/MakeData.java writes.
     */
    public TileSet(DataInputStream in) throws Exception {
        flags = in.readShort();
        imageIds = new int[in.readByte()];
        for (int i = 0; i < imageIds.length; i++) {
            imageIds[i] = in.readShort();
        }
        int animCount = in.readByte();
        actionData = new byte[animCount * 5];
        in.readFully(actionData);
        frames = new short[in.readShort()][15];
        for (int i = 0; i < frames.length; i++) {
            for (int j = 0; j < 15; j++) {
                frames[i][j] = in.readShort();
            }
        }
        anims = new short[animCount][];
        for (int i = 0; i < animCount; i++) {
            anims[i] = new short[in.readByte() * 2];
            for (int j = 0; j < anims[i].length; j++) {
                anims[i][j] = in.readShort();
            }
        }
    }

    /**
     * The frame id shown at position index of animation anim.
     */
    public final int firstFrame(int anim, int index) {
        return anims[anim][index * 2];
    }

    /**
     * Moves state ([0] frame, [1] animation, [2] index, [3] ticks on this frame) on by one tick.
     * Returns true when the animation has ended: a looping one on the tick it wraps, a held one
     * from its last frame's end on.
     */
    public final boolean advance(int[] state, boolean loop) {
        short[] anim = anims[state[1]];
        if (++state[3] < anim[state[2] * 2 + 1]) {
            return false;
        }
        state[3] = 0;
        if (state[2] * 2 + 2 < anim.length) {
            state[2]++;
            state[0] = anim[state[2] * 2];
            return false;
        }
        if (loop) {
            state[2] = 0;
            state[0] = anim[0];
        }
        return true;
    }

    /**
     * Draws a frame with its foot point at x, y; the actor's own image ids are used when given.
     * flipX mirrors it, imgTransform turns it upside down.
     */
    public final void draw(Graphics g, Actor actor, int x, int y, int frame, boolean flipX, boolean imgTransform) {
        short[] f = frames[frame];
        int id = actor != null && actor.imageIds != null ? actor.imageIds[f[0]] : imageIds[f[0]];
        Image img = GameEngine.images[id];
        if (img == null) {
            return;
        }
        int transform = imgTransform ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE;
        int left = x + f[5];
        if (flipX) {
            transform = imgTransform ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR;
            left = x - f[5] - f[3];
        }
        g.drawRegion(img, f[1], f[2], f[3], f[4], transform, left, y + f[6], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A corner (0 left, 1 top, 2 right, 3 bottom) of the frame's body box; flip mirrors it.
     */
    public final int bodyBoxValue(int frame, int corner, boolean flip) {
        return boxValue(frame, 7, corner, flip);
    }

    /**
     * A corner of the frame's attack box, as bodyBoxValue.
     */
    public final int attackBoxValue(int frame, int corner, boolean flip) {
        return boxValue(frame, 11, corner, flip);
    }

    private int boxValue(int frame, int base, int corner, boolean flip) {
        short[] f = frames[frame];
        if (flip && (corner & 1) == 0) {
            return -f[base + 2 - corner];
        }
        return f[base + corner];
    }
}
