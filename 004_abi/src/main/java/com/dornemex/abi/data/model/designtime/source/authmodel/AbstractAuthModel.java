/*
 * Defines the base type for request authorization models of four kinds, plus the registry that
 * rebuilds the right subclass from saved XML or JSON. Each subclass names its kind through
 * getType, writes its fields in innerToXml, reads them in fromXml and builds headers on demand.
 * Loading XML takes two calls: instanceFromXml creates an empty instance from the authType
 * attribute, then the caller runs fromXml on it. JSON decoding asks each registered subclass in
 * turn whether the authType attribute names it.
 */
package com.dornemex.abi.data.model.designtime.source.authmodel;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.exception.api.OpenAPIAuthException;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

/**
 * 请求的授权模型
 */
public abstract class AbstractAuthModel {

	/**
	 * Set by each subclass's fromXml, but toXml writes getType() instead, so this field is never
	 * what gets persisted.
	 */
	private OpenAPIAuthType authType;

	public void setAuthType(OpenAPIAuthType authType){
		this.authType = authType;
	}

	public OpenAPIAuthType getAuthType(){
		return authType;
	}


	/**
	 * Kind-to-subclass registry used by both loaders. EnumMap iterates in declaration order, so
	 * the JSON decoder tries BASIC, BEARER, DIGEST, then COSMIC. A kind missing here cannot be
	 * loaded.
	 */
	private static EnumMap<OpenAPIAuthType,Class<? extends AbstractAuthModel>> map = new EnumMap<>(OpenAPIAuthType.class);

	static {
		map.put(OpenAPIAuthType.BASIC, BasicAuthModel.class);
		map.put(OpenAPIAuthType.BEARER,BearerAuthModel.class);
		map.put(OpenAPIAuthType.DIGEST,DigestAuthModel.class);
		map.put(OpenAPIAuthType.COSMIC,CosmicAuthModel.class);
	}


	/**
	 * Final so every saved node carries the authType attribute that instanceFromXml reads back.
	 */
	public final IXmlElement toXml() {
		IXmlElement node = innerToXml();
		node.setAttribute("authType", getType().toPersistance());
		return node;
	}

	protected abstract OpenAPIAuthType getType();

	/**
	 * 构建请求头里的信息
	 * @return key：请求头key；value：请求头value
	 */
	public abstract Map<String,String> createRequestHeads(String reqUrl) throws OpenAPIAuthException;

	protected abstract IXmlElement innerToXml();

	public abstract void fromXml(IXmlElement node) throws ModelParseException;

	public abstract AbstractAuthModel instanceFromJson(JsonUtil.AbstractJsonDecoder.Json json,AuthModelJsonDecoder jsonDecoder);

	/**
	 * 判断请求头里的授权参数有没有问题
	 * @return 参数有问题时返回true
	 */
	public abstract boolean isErrorParam();

	/**
	 * 每个AuthModel实现类属性（字符串）拼起来再进行MD5编码
	 * @return 返回characters/digits类型的32位hash码
	 */
	public abstract String getAuthModelHashCode();

	public enum OpenAPIAuthType{
		BASIC,BEARER,DIGEST,COSMIC;

		public String toPersistance(){
			return name();
		}

		/**
		 * Exact, case-sensitive match. A null, unknown or differently cased name such as "basic"
		 * becomes a ModelParseException.
		 */
		public static OpenAPIAuthType fromPersistance(String name) throws ModelParseException{
			try{
				return Enum.valueOf(OpenAPIAuthType.class,name);
			}catch (Exception ex){
				throw new ModelParseException("Unknown OpenAPIAuthType: " + name);
			}
		}
	}

	public static AbstractAuthModel instanceFromXml(IXmlElement authElement) throws ModelParseException{
		OpenAPIAuthType type;
		String authType = authElement.getAttribute("authType");
		type = OpenAPIAuthType.fromPersistance(authType);
        // A missing registry entry makes map.get return null. That, or a failed no-argument
        // construction, is reported as a ModelParseException.
        try {
            return map.get(type).newInstance();
        }catch (Exception e){
            throw new ModelParseException("Unknown OpenAPIAuthType:" + authType, e);
        }
    }

    public static class AuthModelJsonDecoder extends JsonUtil.AbstractJsonDecoder<AbstractAuthModel> {


        /**
         * Returns the first non-null result. A subclass that throws is logged and skipped, and
         * null comes back when no authType matches.
         */
        @Override
        protected final AbstractAuthModel decode(JsonUtil.AbstractJsonDecoder.Json json) {
            Set<Map.Entry<OpenAPIAuthType, Class<? extends AbstractAuthModel>>> entrySet = map.entrySet();
            for (Map.Entry<OpenAPIAuthType, Class<? extends AbstractAuthModel>> entry : entrySet) {
                try {
                    AbstractAuthModel abstractAuthModel = entry.getValue().newInstance();
                    AbstractAuthModel instanceFromJson = abstractAuthModel.instanceFromJson(json, this);
                    if (instanceFromJson == null) {
                        continue;
                    }else {
						return instanceFromJson;
					}
                } catch (Exception e) {
                    LogUtil.error("Unknown OpenAPIAuthType:" + entry.getKey(), e);
                }
            }
            return null;
        }

        public <U extends AbstractAuthModel> AbstractAuthModel fromJson2(JsonUtil.AbstractJsonDecoder.Json json, Class<U> clz){
            return  this.fromJson(json, clz);
        }

    }


}
