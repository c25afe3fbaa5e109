/*
 * Holds the item an event belongs to and a list of listeners; fire and notifyListeners call each
 * listener in turn with this event and a value. add and remove are aliases of addListener and
 * removeListener.
 */
package events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An event source owned by one item (a campaign, the event log). Listeners are called on the
 * firing thread; they may be added or removed from any thread while it fires.
 */
public class CampaignEvent<T>
{
    private final T item;
    /**
     * Iteration works on a snapshot, so a listener added during a firing is first called on the
     * next one, and one removed during it is still called this time.
     */
    private final List<CampaignListener<T>> listeners = new CopyOnWriteArrayList<>();

    public CampaignEvent(T item)
    {
        this.item = item;
    }

    public T getItem()
    {
        return item;
    }

    /**
     * A null listener is ignored; the same listener added twice is called twice.
     */
    public void addListener(CampaignListener<T> listener)
    {
        if (listener != null)
            listeners.add(listener);
    }

    public void removeListener(CampaignListener<T> listener)
    {
        // Removes one registration only, so a listener added twice must be removed twice; a
        // listener that is not registered is ignored.
        listeners.remove(listener);
    }

    public void add(CampaignListener<T> listener)
    {
        addListener(listener);
    }

    public void remove(CampaignListener<T> listener)
    {
        removeListener(listener);
    }

    public void notifyListeners(Object value)
    {
        // A listener that throws ends the loop, and the exception reaches the code that fired.
        for (CampaignListener<T> listener : listeners)
            listener.onCampaignEvent(this, value);
    }

    public void fire(Object value)
    {
        notifyListeners(value);
    }

    /**
     * Fires without a value; listeners that read one get Boolean.FALSE.
     */
    public void fire()
    {
        notifyListeners(Boolean.FALSE);
    }
}
