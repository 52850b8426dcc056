/**
 * Checked exception whose message the client logs after "Error: ".
 */
class OraTcpTestException extends Exception {
    public OraTcpTestException(String s) {
        super(s);
    }
}
