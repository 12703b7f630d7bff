package cymenia.infrastructure.signalling.dto;

/**
 * Marks a distant signal, announcing the aspect of a route ahead.
 */
public interface IDistantSignal {
}
