/*
 * Returns the shared Renderer pointed at the given Graphics, or a new Renderer built on it when
 * none exists.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 获取绑定到指定 Graphics 的绘制器
 */
public final class RenderHelper {


    public static Renderer getRenderer(Graphics g) {
        if (Renderer.instance == null) {
            return new Renderer(g);
        } else {
            Renderer.instance.graphics = g;
            return Renderer.instance;
        }
    }

}
