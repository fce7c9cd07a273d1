/*
 * Base class for domain objects that reach data through a caller-supplied IDataSourceCreator. It
 * wraps the creator's meta and data visitor factories so that data source failures surface as
 * MetaParseException or DataParseException. It also holds an i18n context that falls back to a
 * default, and a skin name. The static helpers register and unregister an ICorrespondent with
 * RuntimeMonitor, and subclasses pair them in try/finally around engine work. The nested
 * interfaces define the creator contract, plus the reading and writing of cached exhibition
 * results.
 */
package com.dornemex.abi.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.i18n.DefaultI18nContext;
import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.exception.DataParseException;
import com.dornemex.abi.core.exception.EnvCeilingException;
import com.dornemex.abi.core.exception.MetaParseException;
import com.dornemex.abi.core.model.exhibition.longer.TableView;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.datasource.spec.IMetaVisitor;
import com.dornemex.abi.datasource.spec.direct.IDirectDataSourceProvider;
import com.dornemex.abi.monitor.ICorrespondent;
import com.dornemex.abi.monitor.RuntimeMonitor;

public abstract class AbstractDomain {
	
    /**
     * Set only in the constructor; every visitor this domain creates comes from it.
     */
    private IDataSourceCreator _dataSourceCreator;
    /**
     * Stays null until setI18nContext is called or getI18nContext is first read.
     */
    private II18nContext _i18nContext;
    private String _skin;

	public AbstractDomain(IDataSourceCreator dataSourceCreator) {
        _dataSourceCreator = dataSourceCreator;
    }
	
	protected final IMetaVisitor createMetaVisitor() throws MetaParseException {
	    try {
	        // Only AbstractDataSourceException is converted; runtime exceptions from the creator
	        // pass through unchanged.
	        return _dataSourceCreator.createMetaVisitor();
	    } catch (AbstractDataSourceException ex) {
	        throw new MetaParseException(ex);
        }
	}
	
	protected final IDataSourceVisitor createDataSourceVisitor() throws DataParseException {
	    try {
	        return _dataSourceCreator.createDataSourceVisitor();
	    } catch (AbstractDataSourceException ex) {
	        throw new DataParseException(ex);
	    }
	}

    protected final IDataSourceCreator getDataSourceCreator() {
        return _dataSourceCreator;
    }
    
    public final void setI18nContext(II18nContext i18nCtx) {
        _i18nContext = i18nCtx;
    }
    
    protected final II18nContext getI18nContext() {
        // Lazily creates a DefaultI18nContext on first use and keeps it, so later calls return the
        // same instance. A later setI18nContext call replaces it, and setting null brings a new
        // default back on the next read.
        if (_i18nContext == null) {
            _i18nContext = new DefaultI18nContext();
        }
        return _i18nContext;
    }
    
    public final void setSkinName(String skin) {
        _skin = skin;
    }
    
    /**
     * Returns null until setSkinName is called.
     */
    public final String getSkinName() {
        return _skin;
    }

    protected static ICorrespondent createExecutingCorrespondent() throws EnvCeilingException {
        // RuntimeMonitor.regist may refuse with EnvCeilingException, which reaches the caller
        // before any engine work starts.
        return RuntimeMonitor.regist("");
    }
    
    protected static void destroyExecutingCorrespondent(ICorrespondent correspondent) {
        // Null is ignored, so finally blocks can call this even when registration failed.
        if (correspondent != null) {
            RuntimeMonitor.unregist(correspondent);
        }
    }
    
	/**
	 * Combines the two visitor factories with the cache support inherited from
	 * IDataCacheSupporter.
	 */
	public static interface IDataSourceCreator extends IDataCacheSupporter {

		/**
		 * 若无法创建MetaVisitor或DataSourceVisitor时，请抛出AbstractDataSourceException的子类异常
		 * @return
		 * @throws AbstractDataSourceException
		 */
		IMetaVisitor createMetaVisitor() throws AbstractDataSourceException;
		
		IDataSourceVisitor createDataSourceVisitor() throws AbstractDataSourceException;
    }

    /**
     * Adds a factory for direct query providers on top of the regular creator, with the same
     * exception contract.
     */
    public static interface IDirectQueryDataSourceCreator extends
            IDataSourceCreator {
        
        /**
         * 若无法创建DirectQueryDataSourceProvider，请抛出AbstractDataSourceException的子类异常
         * @return
         * @throws AbstractDataSourceException
         */
        IDirectDataSourceProvider createDirectDataSourceProvider() throws AbstractDataSourceException;
        
    }
    
    /**
     * 列表数据的缓存支撑器
     * 
     */
    public static interface IDataCacheSupporter {
        
        /**
         * 创建一个使用了缓存数据源数据访问器。为了更好的体现出“缓存有效期内”这个概念，
         * 这里做了一些等价处理，例如如果启用了本机缓存，则缓存键会被隐身加入一些额外信息，
         * 以便支持用户文件被改变后能自动清除缓存
         * 
         * @param actualCacheKey
         *            实际使用的缓存键，它未必就是原缓存键，例如如果启用了本机缓存的话，
         *            就会被加入一些额外信息用于及时使缓存失效
         * @return 创建好的缓存数据访问器，如果返回null，则表明无法使用缓存数据
         * @throws AbstractDataSourceException
         */
        IDataSourceVisitor createCachedDataSourceVisitor(String actualCacheKey) throws AbstractDataSourceException;
        
        /**
         * 创建一个用于异步缓存结果数据的缓存者。
         * @param userContext 存放了用户登录信息，可能会被用于计算一些额外id等，该参数允许为null。
         * @return
         */
        IExhibitionCacheWriter createExhibitionCacheWriter(UserContext userContext);
        
        /**
         * Counterpart of the writer; it reads cached results back as JSON.
         */
        IExhibitionCacheReader createExhibitionCacheReader();
        
    }
    
    /**
     * 缓存写操作器
     * 
     */
    public static interface IExhibitionCacheWriter {
        
        /**
         * 创建一个缓存键；如果播放缓存被禁用、或者虽然支持缓存，但创建缓存键出错了，造成无法进行缓存了，则返回null
         * 返回的缓存键，它最终会被createCachedDataSourceVisitor中给予具体调整，这一点要留意。
         * 
         * @return
         */
        String createCacheKey();
        
        /**
         * 异步缓存结果数据
         * @param tableView
         * @param isCompleteCut
         */
        void asyncCache(TableView tableView, boolean isCompleteCut);
        
    }
    
    public static interface IExhibitionCacheReader {
        
        /**
         * 获取指定缓存的数据，并返回结果json
         * @param cacheKey
         * @param startIndex
         * @param endIndex
         * @return 如果缓存不可用，则返回null。
         * @throws AnalysisException
         */
        String getCachedJson(String cacheKey, int startIndex, int endIndex)
                throws AnalysisException;
        
        /**
         * 获取指定缓存的数据，并返回结果json
         * @param cacheKey
         * @param startIndex
         * @param endIndex
         * @param totalColumn
         * @return 如果缓存不可用，则返回null。
         * @throws AnalysisException
         */
        String getCachedJsonForTree(String cacheKey, int startIndex, int endIndex,
                int totalColumn) throws AnalysisException;
        
    }

}
