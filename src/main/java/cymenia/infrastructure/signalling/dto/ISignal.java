package cymenia.infrastructure.signalling.dto;

/**
 * Marks a main signal, where routes start and end.
 */
public interface ISignal {
}
