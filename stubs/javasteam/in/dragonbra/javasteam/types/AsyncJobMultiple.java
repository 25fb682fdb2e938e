// Stand-in for JavaSteam's AsyncJobMultiple: all the answers to one request, as a future.
package in.dragonbra.javasteam.types;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public final class AsyncJobMultiple<T> {
    private final List<T> results;

    public AsyncJobMultiple(List<T> results) { this.results = results; }

    public CompletableFuture<ResultSet<T>> toFuture() {
        return CompletableFuture.completedFuture(new ResultSet<>(results));
    }

    public static final class ResultSet<T> {
        private final List<T> results;

        ResultSet(List<T> results) { this.results = results; }

        public List<T> getResults() { return results; }
    }
}
