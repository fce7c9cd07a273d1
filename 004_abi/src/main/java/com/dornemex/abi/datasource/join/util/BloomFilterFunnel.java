/*
 * Wraps a Guava BloomFilter for values of one DataType. The constructor chooses a matching pair: a
 * converter that normalizes raw values, and an inner funnel that casts that normalized form and
 * feeds it to the hash sink. put and mightContain both convert first, so values are hashed in the
 * same form whether added or probed. Values that convert to null go to a flag rather than into the
 * filter. setBloomFilter must be called before put or mightContain, because the filter field
 * starts out null.
 */
package com.dornemex.abi.datasource.join.util;

import com.google.common.base.Charsets;
import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnel;
import com.google.common.hash.PrimitiveSink;
import com.dornemex.abi.datasource.meta.DataType;
import com.dornemex.abi.datasource.spec.qs.QSDataSourceWriter;
import com.dornemex.abi.datasource.util.ConvertUtil;

import java.math.BigDecimal;

import q.storage.columnar.util.QingStorageUtils;

public class BloomFilterFunnel implements Funnel<Object> {
	private static final long serialVersionUID = 7339491955729405968L;
	private static final long defaultSize = 1024 * 1024 * 32;
	private Funnel<Object> innerFunnel;
	private IConverter converter;
	private long suggestSize;
	private BloomFilter<Object> bloomFilter;

	public  BloomFilterFunnel(DataType dataType, boolean isChangeToString) {
		// isChangeToString overrides the type. STRING, unlisted types and a null type also use the
		// string pair.
		if (isChangeToString||DataType.STRING == dataType) {
			this.innerFunnel = new StringBloomFilterFunnel();
			this.converter = new StringConverter();
		} else {
			if (dataType != null) {
				switch (dataType) {
				case BOOLEAN:
					this.innerFunnel = new BooleanBloomFilterFunnel();
					this.converter = new BooleanConverter();
					break;
				// INT values become a long through BigDecimal.longValue, which drops any
				// fractional part.
				case INT:
					this.innerFunnel = new LongBloomFilterFunnel();
					this.converter = new LongConverter();
					break;
				case NUMBER:
					this.innerFunnel = new BytesBloomFilterFunnel();
					this.converter = new NumberConverter();
					break;
				// Both date kinds hash their epoch milliseconds through the long funnel.
				case DATE:
				case DATETIME:
					this.innerFunnel = new LongBloomFilterFunnel();
					this.converter = new DateConverter();
					break;
				default:
					this.innerFunnel = new StringBloomFilterFunnel();
					this.converter = new StringConverter();
					break;
				}
			} else {
				this.innerFunnel = new StringBloomFilterFunnel();
				this.converter = new StringConverter();
			}
		}

		// A plain boolean column suggests an expected size of 3. Every other case suggests
		// 1024*1024*32 = 33,554,432 entries.
		if (!isChangeToString && DataType.BOOLEAN == dataType) {
			this.suggestSize = 3;
		} else {
			this.suggestSize = defaultSize;
		}
	}
	
	 public IConverter getConverter() {
		 return converter;
	 }
	
	public interface IConverter{
		Object convert(Object value);
	}

	@Override
	public void funnel(Object value, PrimitiveSink primitiveSink) {
		innerFunnel.funnel(value, primitiveSink);
	}

	/**
	 * A positive row count wins; zero or negative falls back to the type default. For example,
	 * getSuggestSize(0) on an INT column gives 33,554,432.
	 */
	public long getSuggestSize(long rowSize) {
		return rowSize > 0 ? rowSize : suggestSize;
	}

	static class StringBloomFilterFunnel implements Funnel<Object> {

		private static final long serialVersionUID = 8692168895868035362L;

		public void funnel(Object value, PrimitiveSink primitiveSink) {
			// Each inner funnel casts without checks, so it depends on its paired converter
			// producing exactly that type.
			primitiveSink.putString((String) value, Charsets.UTF_8);
		}
	}

	static class BooleanBloomFilterFunnel implements Funnel<Object> {

		private static final long serialVersionUID = -6912522972215807492L;

		public void funnel(Object value, PrimitiveSink primitiveSink) {
			primitiveSink.putBoolean((Boolean) value);
		}
	}

	static class LongBloomFilterFunnel implements Funnel<Object> {
		private static final long serialVersionUID = -6458158751988481947L;

		public void funnel(Object value, PrimitiveSink primitiveSink) {
			Long longValue = (Long) value;
			primitiveSink.putLong((long) longValue);
		}
	}

	static class BytesBloomFilterFunnel implements Funnel<Object> {
		private static final long serialVersionUID = 2003483321392180386L;

		public void funnel(Object value, PrimitiveSink primitiveSink) {
			byte[] bytes = (byte[]) value;
			primitiveSink.putBytes(bytes);
		}
	}
	
	static class NumberConverter  implements IConverter{
		@Override
		public Object convert(Object value) {
			BigDecimal numberValue = ConvertUtil.convertToNumber(value);
			if(numberValue!=null) {
				return QingStorageUtils.encodeBigDecimal(numberValue, QSDataSourceWriter.BIG_DECIMAL_LENGTH);
			}
			return null;
		}
	}
	
	static class LongConverter  implements IConverter{
		@Override
		public Object convert(Object value) {
			BigDecimal numberValue = ConvertUtil.convertToNumber(value);
			if(numberValue!=null) {
				return numberValue.longValue();
			}
			return null;
		}
	}
	
	static class StringConverter  implements IConverter{
		@Override
		public Object convert(Object value) {
			return ConvertUtil.convertToString(value);
		}
	}
	
	static class BooleanConverter  implements IConverter{
		@Override
		public Object convert(Object value) {
			return ConvertUtil.convertToBoolean(value);
		}
	}
	
	static class DateConverter  implements IConverter{
		@Override
		public Object convert(Object value) {
			return ConvertUtil.convertToDate(value).getTimeInMillis();
		}
	}

	public void setBloomFilter(BloomFilter<Object> bloomFilter) {
		this.bloomFilter = bloomFilter;
	}
	
	/**
	 * Set when any put value converts to null, so null probes get an exact answer instead of a
	 * hash lookup.
	 */
	private boolean hasNull = false;
	public void put(Object value) {
		Object convert = converter.convert(value);
		if(convert==null) {
			hasNull = true;
		}else {
			bloomFilter.put(convert);
		} 
	}
	
	/**
	 * True means possibly present, since a Bloom filter can give false positives but not false
	 * negatives. A probe that converts to null returns whether a null was ever put.
	 */
	public boolean mightContain(Object value) {
		Object convert = converter.convert(value);
		if(convert==null) {
			return hasNull;
		}
		return bloomFilter.mightContain(convert);
	}
 
}
