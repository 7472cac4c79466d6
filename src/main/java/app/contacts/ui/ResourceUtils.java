/*
 * Resolves drawable specs into drawables and supplies colours and fixed dp sizes for icons,
 * avatars, the preloader and tab icons. getNamedDrawable first looks in a cache keyed by the spec
 * text; on a miss, parse splits the spec into Layer objects through parseLayer, applyScale,
 * parsePercent and findDrawable. compose then paints those layers in order onto one bitmap whose
 * size comes from the first layer. Only composed results go into the cache, shared across threads
 * under its own lock.
 */
package app.contacts.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import ru.talvovan.app_288000025707.ApplicationCustom;

/**
 * Drawables, colours and standard image sizes.
 *
 * <p>Drawables named in strings ("specs") are ';'-separated tokens: "$…" tokens are markers and
 * ignored, "@drawable" / "@mipmap" choose the resource type of the names after them, every other
 * token is a layer "name[_scale=Sf|_scaleXY=Xf|Yf][*scaleXY=Xf|Yf][*ALIGN=TL|offsetx=P%|offsety=P%]".
 * A scale divides the layer's size. The first layer sets the canvas (its size divided by its
 * scale); a layer without its own scale fills the canvas, a scaled one is placed in the centre or
 * at the ALIGN corner (TL, TR, BL, BR), moved by offsets in percent of its own size. Example:
 * "$user_image;@drawable;vmg_empty_scale=2f;vmg_clock_color" is the clock at half its size, and
 * "@drawable;vmg_preloader" is the preloader resource itself. Names resolve with
 * Resources.getIdentifier; unknown ones are left out.
 */
public final class ResourceUtils {

    /** A width and height in pixels. */
    public static class Size {
        public final int width;
        public final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Stores constant states rather than drawables, so each cache hit gets a new drawable from
     * newDrawable and callers never share one instance's bounds or state.
     */
    private static final HashMap<String, Drawable.ConstantState> composedCache = new HashMap<>();

    private static Size dpSquare(float dp) {
        int px = ViewUtils.dpToPx(dp, null);
        return new Size(px, px);
    }

    /** The resource drawable (also android.R ones); null for an unknown id. */
    public static Drawable getDrawable(Context context, int resId) {
        // A null context falls back to the application context; getColor below does the same.
        Context c = context != null ? context : ApplicationCustom.getAppContext();
        try {
            return ContextCompat.getDrawable(c, resId);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    public static int getColor(Context context, int resId) {
        return ContextCompat.getColor(context != null ? context : ApplicationCustom.getAppContext(), resId);
    }

    /** The drawable a spec names (see the class comment); null when no layer resolves. */
    public static Drawable getNamedDrawable(String spec) {
        if (spec == null) {
            return null;
        }
        synchronized (composedCache) {
            Drawable.ConstantState cached = composedCache.get(spec);
            if (cached != null) {
                return cached.newDrawable(ApplicationCustom.getAppContext().getResources());
            }
        }
        List<Layer> layers = parse(spec);
        if (layers.isEmpty()) {
            return null;
        }
        Layer first = layers.get(0);
        // A lone unscaled, unaligned layer is returned as it is and never cached; an offset alone
        // does not force composing, so a single layer with only offsetx or offsety is returned
        // without it.
        if (layers.size() == 1 && !first.scaled && first.align == null) {
            return first.drawable;
        }
        Drawable composed = compose(layers);
        // Specs whose composed drawable has no constant state are simply composed again on each
        // call.
        if (composed != null && composed.getConstantState() != null) {
            synchronized (composedCache) {
                composedCache.put(spec, composed.getConstantState());
            }
        }
        return composed;
    }

    /** The standard element icon (tab indicators, list badges): 48 dp square. */
    public static Size getIconSize() {
        return dpSquare(48f);
    }

    /** A fraction of the icon size, its width or its height: factor 0.5 of a 48 dp icon is 24 dp. */
    public static float scaledSize(float factor, boolean width) {
        Size icon = getIconSize();
        return (width ? icon.width : icon.height) * factor;
    }

    public static Size getAvatarSize() {
        return dpSquare(48f);
    }

    public static Size getPreloaderSize() {
        return dpSquare(40f);
    }

    public static Size getTabIconSize() {
        return dpSquare(32f);
    }

    /**
     * scaleX and scaleY are divisors of the size; scaled is set only when applyScale accepted
     * positive values.
     */
    private static class Layer {
        Drawable drawable;
        boolean scaled;
        float scaleX = 1f;
        float scaleY = 1f;
        String align;
        float offsetX;
        float offsetY;
    }

    private static List<Layer> parse(String spec) {
        List<Layer> layers = new ArrayList<>();
        String type = "drawable";
        // The resource type carries over to every later token until the next "@" token changes it.
        for (String rawToken : spec.split(";")) {
            String token = rawToken.trim();
            if (token.isEmpty() || token.startsWith("$")) {
                continue;
            }
            if (token.startsWith("@")) {
                type = token.substring(1);
                continue;
            }
            Layer layer = parseLayer(token, type);
            if (layer != null) {
                layers.add(layer);
            }
        }
        return layers;
    }

    private static Layer parseLayer(String token, String type) {
        // Part 0 is the name with an optional "_scale=" or "_scaleXY=" suffix; the following '*'
        // parts are attributes, and because they are applied after the suffix, a "*scale="
        // attribute overrides it.
        String[] parts = token.split("\\*");
        Layer layer = new Layer();
        String name = parts[0];
        int scaleXY = name.indexOf("_scaleXY=");
        int scale = name.indexOf("_scale=");
        if (scaleXY >= 0) {
            applyScale(layer, name.substring(scaleXY + "_scaleXY=".length()));
            name = name.substring(0, scaleXY);
        } else if (scale >= 0) {
            applyScale(layer, name.substring(scale + "_scale=".length()));
            // For "vmg_empty_scale=2f", the name becomes "vmg_empty" with a scale of 2 on both
            // axes.
            name = name.substring(0, scale);
        }
        for (int i = 1; i < parts.length; i++) {
            String attr = parts[i];
            if (attr.startsWith("scaleXY=")) {
                applyScale(layer, attr.substring("scaleXY=".length()));
            } else if (attr.startsWith("scale=")) {
                applyScale(layer, attr.substring("scale=".length()));
            } else if (attr.startsWith("ALIGN=")) {
                // Items are split on '|'; every item that is not an offset becomes align, so the
                // last such item wins.
                for (String item : attr.substring("ALIGN=".length()).split("\\|")) {
                    if (item.startsWith("offsetx=")) {
                        layer.offsetX = parsePercent(item.substring("offsetx=".length()));
                    } else if (item.startsWith("offsety=")) {
                        layer.offsetY = parsePercent(item.substring("offsety=".length()));
                    } else {
                        layer.align = item.toUpperCase(Locale.ROOT);
                    }
                }
            }
        }
        layer.drawable = findDrawable(name, type);
        // A name that does not resolve drops the whole layer, and the next layer that does resolve
        // becomes the base.
        return layer.drawable != null ? layer : null;
    }

    private static void applyScale(Layer layer, String value) {
        // "2f|3f" gives x 2 and y 3; "2f" gives 2 for both; an unreadable y copies x. An
        // unreadable x becomes 1, which still marks the layer scaled. A zero or negative value
        // leaves the layer unscaled.
        String[] xy = value.split("\\|");
        float x = parseFloat(xy[0], 1f);
        float y = xy.length > 1 ? parseFloat(xy[1], x) : x;
        if (x > 0 && y > 0) {
            layer.scaled = true;
            layer.scaleX = x;
            layer.scaleY = y;
        }
    }

    private static float parseFloat(String s, float defaultValue) {
        String t = s.trim();
        // Accepts Java-style float suffixes, so "2f" and "2" parse alike.
        if (t.endsWith("f") || t.endsWith("F")) {
            t = t.substring(0, t.length() - 1);
        }
        try {
            return Float.parseFloat(t);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static float parsePercent(String s) {
        String t = s.trim();
        if (t.endsWith("%")) {
            t = t.substring(0, t.length() - 1);
        }
        // "25%" gives 0.25; unreadable text gives 0, meaning no shift.
        return parseFloat(t, 0f) / 100f;
    }

    private static Drawable findDrawable(String name, String type) {
        if (name.isEmpty()) {
            return null;
        }
        Context context = ApplicationCustom.getAppContext();
        Resources res = context.getResources();
        int id = res.getIdentifier(name, type, context.getPackageName());
        // Only the default drawable type falls back to mipmap; an explicit "@mipmap" or any other
        // type is looked up once.
        if (id == 0 && "drawable".equals(type)) {
            id = res.getIdentifier(name, "mipmap", context.getPackageName());
        }
        return id != 0 ? getDrawable(context, id) : null;
    }

    private static Drawable compose(List<Layer> layers) {
        Layer base = layers.get(0);
        Size icon = getIconSize();
        // A drawable without an intrinsic size, such as a plain colour, takes the 48 dp icon size
        // as its unit.
        int unitW = base.drawable.getIntrinsicWidth() > 0 ? base.drawable.getIntrinsicWidth() : icon.width;
        int unitH = base.drawable.getIntrinsicHeight() > 0 ? base.drawable.getIntrinsicHeight() : icon.height;
        // Worked example: a 96 px base with scale 2 gives a 48 px canvas. The floor of 1 keeps a
        // very large scale from asking for a zero-sized bitmap.
        int canvasW = Math.max(1, Math.round(unitW / base.scaleX));
        int canvasH = Math.max(1, Math.round(unitH / base.scaleY));
        Bitmap bitmap = Bitmap.createBitmap(canvasW, canvasH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < layers.size(); i++) {
            Layer layer = layers.get(i);
            Drawable d = layer.drawable.mutate();
            int w = canvasW;
            int h = canvasH;
            // The base layer always fills the canvas, since its scale already sized it. A scaled
            // overlay is sized from the base's unit, not from its own drawable: with a 96 px unit
            // and scale 4 it is 24 px, centred at 12,12 on a 48 px canvas.
            if (i > 0 && layer.scaled) {
                w = Math.max(1, Math.round(unitW / layer.scaleX));
                h = Math.max(1, Math.round(unitH / layer.scaleY));
            }
            int left = (canvasW - w) / 2;
            int top = (canvasH - h) / 2;
            if (i > 0 && layer.align != null) {
                // Goes by letters contained in the value: "TL" puts the layer at 0,0 and "BR" at
                // canvasW - w, canvasH - h. An axis without a matching letter stays centred, and
                // align is ignored on the base layer.
                left = layer.align.contains("L") ? 0 : layer.align.contains("R") ? canvasW - w : left;
                top = layer.align.contains("T") ? 0 : layer.align.contains("B") ? canvasH - h : top;
            }
            // Offsets are fractions of the layer's own drawn size and apply to the base layer too:
            // offsetx=50% on a 24 px layer moves it 12 px right.
            left += Math.round(layer.offsetX * w);
            top += Math.round(layer.offsetY * h);
            d.setBounds(left, top, left + w, top + h);
            d.draw(canvas);
        }
        // The result is a fixed-size bitmap, so it does not redraw sharply when set to larger
        // bounds.
        return new BitmapDrawable(ApplicationCustom.getAppContext().getResources(), bitmap);
    }
}
