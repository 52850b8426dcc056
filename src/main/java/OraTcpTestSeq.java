/**
 * One sent message that is still waiting for its ack.
 */
class OraTcpTestSeq {
    int  seq;

    // The length of a message.
    // If -random_length option is used, each message may have a different length.
    int  msgLength;

    /**
     * Send delay in nanoseconds.
     */
    long delay;
}
