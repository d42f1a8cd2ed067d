/*
 * Writes the elements of one CBOR array into the encoder it takes from its parent, then returns to
 * that parent through end(). Nested arrays and maps opened here get this builder as their parent,
 * so ending them comes back to this array.
 */
package au.net.welnorix.cbor.builder;

import au.net.welnorix.cbor.model.CborItem;

public class ArrayBuilder<T extends AbstractBuilder<?>> extends AbstractBuilder<T> {
	/**
	 * A negative value means the header for this array was written with indefinite length and
	 * needs a closing break.
	 */
	private int length = -1;
	
	public ArrayBuilder(T parent, int length) {
		super(parent);
		if (parent != null) {
			// With a null parent, no encoder is set.
			this.encoder = parent.encoder;	
		}
		this.length = length;
	}
	
	public ArrayBuilder(T parent) {
		this(parent, -1);
	}
	
	public T end() {
		try {
			// Any negative length counts as indefinite. A definite array writes nothing on end,
			// since its header already fixed the item count.
			if (length < 0) {
				encoder.writeBreak();
			}
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		return parent;
	}
	
	public ArrayBuilder<T> add(int value) {
		_add(value);
		return this;
	}

	public ArrayBuilder<T> add(long value) {
		_add(value);
		return this;
	}

	public ArrayBuilder<T> add(boolean value) {
		_add(value);
		return this;
	}

	public ArrayBuilder<T> add(float value) {
		_add(value);
		return this;
	}

	public ArrayBuilder<T> add(double value) {
		_add(value);
		return this;
	}

	public ArrayBuilder<T> add(String value) {
		_add(value);
		return this;
	}

	public ArrayBuilder<T> add(byte[] value) {
		_add(value);
		return this;
	}
	
	public ArrayBuilder<T> add(CborItem value) {
		_add(value);
		return this;
	}

	public ArrayBuilder<ArrayBuilder<T>> addArray() {
		try {
			encoder.writeArrayStart();
			// The header is written before the child builder exists, so items added to the child
			// follow it directly.
			return new ArrayBuilder<ArrayBuilder<T>>(this);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public ArrayBuilder<ArrayBuilder<T>> addArray(int length) {
		try {
			encoder.writeArrayStart(length);
			return new ArrayBuilder<ArrayBuilder<T>>(this, length);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public MapBuilder<ArrayBuilder<T>> addMap() {
		try {
			encoder.writeMapStart();
			return new MapBuilder<ArrayBuilder<T>>(this);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public MapBuilder<ArrayBuilder<T>> addMap(int length) {
		try {
			encoder.writeMapStart(length);
			return new MapBuilder<ArrayBuilder<T>>(this, length);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
