package widget;

/**
 * Pairs a success flag with a message, compared and hashed on both.
 */
public final class CommandResult {
    public final String message;
    public final boolean success;

    /**
     * The constructor takes success first, the reverse of the field declaration order.
     */
    public CommandResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CommandResult)) {
            return false;
        }
        CommandResult commandResult = (CommandResult) other;
        return this.success == commandResult.success && kotlin.jvm.internal.Intrinsics.areEqual(this.message, commandResult.message);
    }

    public int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false, so a successful result hashes
        // to 38161 plus the message's hash.
        int hash = Boolean.hashCode(this.success) * 31;
        return this.message.hashCode() + hash;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("CommandResult(success=");
        sb.append(this.success);
        sb.append(", message=");
        sb.append(this.message);
        sb.append(")");
        return sb.toString();
    }
}
