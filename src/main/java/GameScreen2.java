import javax.microedition.lcdui.game.GameCanvas;

/**
 * A full-screen GameCanvas whose key events still reach the key callbacks.
 */
public class GameScreen2 extends GameCanvas {
    /** 创建全屏的 GameCanvas 实例
     */
    public GameScreen2() {
        // 不屏蔽按键事件
        super(false);
        // 开启全屏模式
        setFullScreenMode(true);
    }
}
