package auth;

/**
 * Receives the password check's result: 34 success, 35 wrong password, 33 no answer.
 */
public interface AuthListener {
    /**
     * Only 34 means the password was accepted.
     */
    void onAuthResult(int result);
}
