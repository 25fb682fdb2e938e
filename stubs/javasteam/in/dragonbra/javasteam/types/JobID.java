// Stand-in for JavaSteam's JobID: the id that ties an answer to its request.
package in.dragonbra.javasteam.types;

public final class JobID {
    private final long value;

    public JobID(long value) { this.value = value; }

    @Override public boolean equals(Object o) { return o instanceof JobID && ((JobID) o).value == value; }
    @Override public int hashCode() { return Long.hashCode(value); }
}
