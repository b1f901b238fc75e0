/*
 * Spreads tasks over a fixed number of single-thread executors, routing each player to one of them
 * so that player's tasks run one at a time in submission order.
 */
package unnamed;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorPool {
   private final ExecutorService[] executors;

   public ExecutorPool(int poolSize) {
      this.executors = new ExecutorService[poolSize];

      for(int i = 0; i < poolSize; ++i) {
         this.executors[i] = Executors.newSingleThreadExecutor();
      }

   }

   // Tasks for the same player always run on the same single-threaded executor
   public void submitForPlayer(UUID playerUuid, Runnable task) {
      // poolSize must be at least 1. The remainder lies between -(length-1) and length-1, so its
      // absolute value is a valid index; with 4 executors, a hash of -7 gives remainder -3 and
      // index 3.
      int index = Math.abs(playerUuid.hashCode() % this.executors.length);
      this.executors[index].execute(task);
   }

   public void shutdownAll() {
      ExecutorService[] executorArray = this.executors;
      int count = executorArray.length;

      for(int i = 0; i < count; ++i) {
         ExecutorService executor = executorArray[i];
         // Queued tasks still run; this call does not wait for them.
         executor.shutdown();
      }

   }
}
