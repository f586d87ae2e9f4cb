package tttt;

/**
 * 设置：游戏服务器与游戏页面的地址
 */
public class Config {

    /**
     * 游戏服务器地址
     */
    public static String gameServerIp = "localhost";

    /**
     * 游戏服务器的 mina 端口
     */
    public static int minaPort = 9123;

    /**
     * H5 游戏页面
     */
    public static String gameUrl = "http://localhost:8080/index.html";
}
