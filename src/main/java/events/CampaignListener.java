package events;

/**
 * Receives the events fired by a {@link CampaignEvent}.
 */
public interface CampaignListener<T>
{
    /**
     * Called on the firing thread; value is what the event was fired with (null or Boolean.FALSE
     * when none was given).
     */
    void onCampaignEvent(CampaignEvent<T> event, Object value);
}
