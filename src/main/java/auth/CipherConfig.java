package auth;

public class CipherConfig {

    public static int mode;
}
