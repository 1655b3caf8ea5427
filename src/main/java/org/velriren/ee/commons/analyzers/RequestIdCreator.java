/*
 * Hands out request ids from 0 to 99. PREDICTABLE counts upward and wraps. PRODUCTION returns 0
 * for its first 100 calls, then maps PREDICTABLE's counter through a shuffled permutation, so each
 * later PRODUCTION call also advances PREDICTABLE.
 */
package org.velriren.ee.commons.analyzers;

import java.util.Random;

public enum RequestIdCreator {

    PRODUCTION {
        private static final int INITIAL = 100;
        private int initial = INITIAL;
        // Filled with 0 to 99 and shuffled once when the constant is created, so the mapping stays
        // fixed for the life of the constant.
        private final int[] ids = new int[INITIAL];
        {
            int i = 0;
            for (; i < ids.length; i++) {
                ids[i] = i;
            }
            shuffleArray(ids);
        }

        void shuffleArray(final int[] ar) {
            Random rnd = new Random();
            for (int i = ar.length - 1; i > 0; i--) {
                int index = rnd.nextInt(i + 1);
                // Simple swap
                int a = ar[index];
                ar[index] = ar[i];
                ar[i] = a;
            }
        }

        @Override
        public int id() {
            if (initial > 0) {
                // For example, after reset calls 1 to 100 return 0, and call 101 returns ids[c],
                // where c is PREDICTABLE's current counter.
                initial--;
                return 0;
            }

            return ids[PREDICTABLE.id()];
        }

        @Override
        public void reset() {
            // Restarts only the run of zeros; PREDICTABLE's counter stays where it is.
            initial = INITIAL;
        }

        @Override
        public int fullCycle() {
            // 100 leading zeros plus PREDICTABLE's 100-step cycle gives 200.
            return INITIAL + PREDICTABLE.fullCycle();
        }
    },
    PREDICTABLE {
        private int current;

        @Override
        public int id() {
            int toReturn = current++;
            // Wraps after returning 99, so the sequence runs 0, 1, ..., 99, 0.
            if (current > 99) {
                current = 0;
            }
            return toReturn;
        }

        @Override
        public void reset() {
            current = 0;
        }

        @Override
        public int fullCycle() {
            return 100;
        }
    };

    public abstract int id();

    public abstract void reset();

    public abstract int fullCycle();
}
