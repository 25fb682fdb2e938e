// Stand-in for JavaSteam's ClientMsgProtobuf: a message type, a source job id and a body builder.
package in.dragonbra.javasteam.base;

import in.dragonbra.javasteam.enums.EMsg;
import in.dragonbra.javasteam.types.JobID;

public final class ClientMsgProtobuf<B> {
    private final EMsg msgType;
    private final B body;
    private JobID sourceJobID;

    /** The body is a new builder of the message class, from its static newBuilder(). */
    @SuppressWarnings("unchecked")
    public ClientMsgProtobuf(Class<?> messageClass, EMsg msgType) {
        this.msgType = msgType;
        try {
            body = (B) messageClass.getMethod("newBuilder").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(messageClass + " has no newBuilder()", e);
        }
    }

    public B getBody() { return body; }
    public EMsg getMsgType() { return msgType; }
    public JobID getSourceJobID() { return sourceJobID; }
    public void setSourceJobID(JobID job) { sourceJobID = job; }
}
