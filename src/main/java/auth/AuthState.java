package auth;

public class AuthState {

    public static int code;
}
