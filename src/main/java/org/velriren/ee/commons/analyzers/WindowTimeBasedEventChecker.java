/*
 * Limits events per key within a time window. check counts the sightings of each key, returns true
 * once a key has been seen one more time than the configured maximum, and then forgets that key.
 * startCheck starts a new window and clears all counters once the clock drifts past the window
 * duration; otherwise it evicts a batch of entries when the map grows too large. Limits are read
 * from the RequestCheckerStatus on each call.
 */
package org.velriren.ee.commons.analyzers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.velriren.ee.commons.agent.services.Clock;
import org.velriren.ee.commons.app.model.RequestChecker;
import org.velriren.ee.commons.app.model.RequestCheckerStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for check limit of events in a determinate interval time.
 */
public class WindowTimeBasedEventChecker<T> implements RequestChecker<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(WindowTimeBasedRequestChecker.class.getSimpleName());

    private Clock clock;

    // Epoch window date
    private long windowDate;

    private final ConcurrentHashMap<T, AtomicInteger> requests = new ConcurrentHashMap<T, AtomicInteger>();

    private final RequestCheckerStatus status;

    /**
     * Sorts snapshot pairs of remaining count and key by remaining count, highest first.
     */
    Comparator<Object[]> comparator = new Comparator<Object[]>() {
        @Override
        public int compare(final Object[] o1, final Object[] o2) {
            return -1 * ((Integer) o1[0]).compareTo((Integer) o2[0]);
        }
    };

    public WindowTimeBasedEventChecker(final RequestCheckerStatus status) {
        this(status, Clock.SYSTEM);
    }

    public WindowTimeBasedEventChecker(final RequestCheckerStatus status, final Clock clock) {
        super();
        this.status = status;
        this.clock = clock;
        this.windowDate = clock.now();

    }

    @Override
    public void clear() {
        // Zero makes the next startCheck treat the window as expired and start a fresh one, as
        // long as the clock reads far from epoch zero.
        windowDate = 0;
        requests.clear();
    }

    @Override
    public void startCheck() {
        long time = clock.now();
        // Converted to milliseconds, the unit it is compared against clock.now() in.
        long windowDuration = status.getWindowDurationSeconds() * 1000L;

        // Using abs also restarts the window when the clock moves backwards by more than the
        // duration.
        if (Math.abs(windowDate - time) > windowDuration) {
            windowDate = time;
            requests.clear();
        } else if (requests.size() > status.getMaxRequestMapSize()) {
            List<Object[]> list = new ArrayList<Object[]>();
            for (Map.Entry<T, AtomicInteger> entry : requests.entrySet()) {
                // The count is read once here, so later decrements cannot change the order during
                // the sort.
                Object[] data = new Object[] { entry.getValue().get(), entry.getKey() };
                list.add(data);
            }

            Collections.sort(list, comparator);
            // Entries with the most remaining count, and so the fewest sightings, are removed
            // first. For example, remaining counts 5, 2 and 4 with a batch of 2 remove the keys
            // holding 5 and 4.
            int toRemove = Math.min(list.size(), status.getBatchSizeToRemove());
            for (int i = 0; i < toRemove; i++) {
                requests.remove(list.get(i)[1]);
            }
        }
    }

    @Override
    public boolean check(T event) {
        AtomicInteger reqNumber = requests.get(event);
        if (reqNumber == null) {
            if (status.getMaxRequestNumber() == 0) {
                // Release if it is 0
                return true;
            }

            // For example, with a maximum of 3 the first sighting stores 3 and returns false. The
            // next two sightings leave 2 and then 1, and the fourth reaches 0 and returns true.
            requests.put(event, new AtomicInteger(status.getMaxRequestNumber()));
            LOGGER.debug("Setting for:{} {}", event, status.getMaxRequestNumber());
            return false;
        }

        int remaining = reqNumber.decrementAndGet();
        LOGGER.debug("Remaining for:{} {}", event, remaining);
        if (remaining <= 0) {
            // once it reaches the threshold reset the counter.
            requests.remove(event);
            return true;
        }

        return false;
    }

    @Override
    public Map<T, Integer> getRequests() {
        Map<T, Integer> map = new HashMap<T, Integer>();
        // Turns remaining counts back into sightings. With a maximum of 3, remaining 3 maps to 1
        // sighting and remaining 1 maps to 3.
        int max = status.getMaxRequestNumber() + 1;
        for (Map.Entry<T, AtomicInteger> entry : requests.entrySet()) {
            map.put(entry.getKey(), max - entry.getValue().get());
        }
        return map;
    }
}
