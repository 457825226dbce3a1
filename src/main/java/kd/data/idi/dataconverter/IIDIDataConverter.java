/* Converts a new value, read against the old one, into a result. */
package kd.data.idi.dataconverter;

public interface IIDIDataConverter<N, R, O> {

    R convertObject(N newValue, O oldValue);
}
