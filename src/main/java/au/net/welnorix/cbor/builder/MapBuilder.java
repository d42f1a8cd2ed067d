/*
 * Writes the entries of one CBOR map into the encoder it shares with its parent. Each put writes a
 * key and then a value at once, so entries appear in call order. putArray and putMap write a key
 * and then open a nested container whose builder returns here from end(). end() closes an
 * indefinite map with a break and hands back the parent to continue the chain.
 */
package au.net.welnorix.cbor.builder;

import au.net.welnorix.cbor.model.CborItem;

public class MapBuilder<T extends AbstractBuilder<?>> extends AbstractBuilder<T> {
	/**
	 * -1 marks a map opened without a length, which end() must close with a break.
	 */
	private int length = -1;
	
	public MapBuilder(T parent, int length) {
		super(parent);
		if (parent != null) {
			this.encoder = parent.encoder;
		}
		this.length = length;
	}
	
	public MapBuilder(T parent) {
		this(parent, -1);
	}
	
	public T end() {
		try {
			// Only exactly -1 triggers the break, whereas ArrayBuilder treats any negative length
			// as indefinite.
			if (length == -1) {
				encoder.writeBreak();
			}
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		return parent;
	}
	
	public MapBuilder<T> put(long key, int value) {
		// The key and value are written back to back; writing only one of them would shift every
		// later key into value position.
		_add(key);
		_add(value);
		return this;
	}

	public MapBuilder<T> put(long key, long value) {
		_add(key);
		_add(value);
		return this;
	}

	public MapBuilder<T> put(long key, boolean value) {
		_add(key);
		_add(value);
		return this;
	}

	public MapBuilder<T> put(long key, float value) {
		_add(key);
		_add(value);
		return this;
	}

	public MapBuilder<T> put(long key, double value) {
		_add(key);
		_add(value);
		return this;
	}

	public MapBuilder<T> put(long key, String value) {
		_add(key);
		_add(value);
		return this;
	}

	public MapBuilder<T> put(long key, byte[] value) {
		_add(key);
		_add(value);
		return this;
	}

	public MapBuilder<T> put(String key, int value) {
		_add(key);
		_add(value);
		return this;
	}

	public MapBuilder<T> put(String key, long value) {
		_add(key);
		_add(value);
		return this;
	}

	public MapBuilder<T> put(String key, boolean value) {
		_add(key);
		_add(value);
		return this;
	}

	public MapBuilder<T> put(String key, float value) {
		_add(key);
		_add(value);
		return this;
	}

	public MapBuilder<T> put(String key, double value) {
		_add(key);
		_add(value);
		return this;
	}

	public MapBuilder<T> put(String key, String value) {
		_add(key);
		_add(value);
		return this;
	}

	public MapBuilder<T> put(String key, byte[] value) {
		_add(key);
		_add(value);
		return this;
	}
	
	public MapBuilder<T> put(long key, CborItem value) {
		_add(key);
		_add(value);
		return this;
	}

	public MapBuilder<T> put(String key, CborItem value) {
		_add(key);
		_add(value);
		return this;
	}
	
	public MapBuilder<T> put(CborItem key, CborItem value) {
		_add(key);
		_add(value);
		return this;
	}
	
	/**
	 * The key is written first, then the array header, so the nested array becomes the value of
	 * that key. Its end() must be called before the next put on this map.
	 */
	public ArrayBuilder<MapBuilder<T>> putArray(long key) {
		try {
			_add(key);
			encoder.writeArrayStart();
			return new ArrayBuilder<MapBuilder<T>>(this);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public ArrayBuilder<MapBuilder<T>> putArray(String key) {
		try {
			_add(key);
			encoder.writeArrayStart();
			return new ArrayBuilder<MapBuilder<T>>(this);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * With a definite length, exactly length items must be added before end(), which writes no
	 * break in this case.
	 */
	public ArrayBuilder<MapBuilder<T>> putArray(long key, int length) {
		try {
			_add(key);
			encoder.writeArrayStart(length);
			return new ArrayBuilder<MapBuilder<T>>(this, length);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public ArrayBuilder<MapBuilder<T>> putArray(String key, int length) {
		try {
			_add(key);
			encoder.writeArrayStart(length);
			return new ArrayBuilder<MapBuilder<T>>(this, length);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Opens a nested map as the value of the key. Entries added to the returned builder belong to
	 * it until its end() returns this map.
	 */
	public MapBuilder<MapBuilder<T>> putMap(long key) {
		try {
			_add(key);
			encoder.writeMapStart();
			return new MapBuilder<MapBuilder<T>>(this);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public MapBuilder<MapBuilder<T>> putMap(String key) {
		try {
			_add(key);
			encoder.writeMapStart();
			return new MapBuilder<MapBuilder<T>>(this);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The length counts key/value pairs of the nested map; for example, 2 means two put calls.
	 */
	public MapBuilder<MapBuilder<T>> putMap(long key, int length) {
		try {
			_add(key);
			encoder.writeMapStart(length);
			return new MapBuilder<MapBuilder<T>>(this, length);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public MapBuilder<MapBuilder<T>> putMap(String key, int length) {
		try {
			_add(key);
			encoder.writeMapStart(length);
			return new MapBuilder<MapBuilder<T>>(this, length);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
}
