/*
 * Exposes resource, resource directory, chart field and reference operations as handlers that take
 * a string parameter map and return an encoded byte response. The user context, transaction
 * manager and executor arrive through the three setters. The domain helpers are built lazily from
 * those fields on first use, so the setters must run before any handler. Each handler reads and
 * checks its parameters, calls one domain method and wraps the result in ResponseSuccessWrap. Any
 * exception, including the IllegalArgumentException from a failed parameter check, is turned into
 * a response by ResponseUtil.output(e) instead of being thrown. Most handlers carry a
 * CheckSpacePermit annotation naming a space resource kind and the parameter path that holds its
 * id.
 */
package com.dornemex.abi.resource;

import com.dornemex.abi.chart.domain.ChartDomain;
import com.dornemex.abi.collaboration.access.CheckSpacePermit;
import com.dornemex.abi.collaboration.access.SpaceResourceEnum;
import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.newdashboard.domain.DashboardDesignDomain;
import com.dornemex.abi.reference.domain.ReferenceDomain;
import com.dornemex.abi.resource.domain.ResourceDirectoryDomain;
import com.dornemex.abi.resource.domain.ResourceDomain;
import com.dornemex.abi.resource.model.ResourceDirectoryTreeVO;
import com.dornemex.abi.resource.model.ResourceDirectoryVO;
import com.dornemex.abi.resource.model.ResourcePO;
import com.dornemex.abi.resource.model.ResourceTreeNodeVO;
import com.dornemex.abi.resource.model.ResourceType;
import com.dornemex.abi.resource.model.ResourceVO;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResourcesService implements IUserContextable, IDBAccessable {
	private UserContext userContext;
	private ITransactionManagement tx;
	private IDBExecutor dbExecutor;
    /**
     * The domain helpers below stay null until their getter first runs and are then reused for
     * every later call on this service.
     */
    private ResourceDomain domain;
	private ResourceDirectoryDomain resourceDirectoryDomain;
    private ChartDomain chartDomain;
    private ReferenceDomain referenceDomain;

	@Override
	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	@Override
	public void setTx(ITransactionManagement tx) {
		this.tx = tx;
	}

	@Override
	public void setDBExecutor(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}

	/**
	 * ResourceDomain gets the transaction manager through setTx after construction, while the
	 * other helpers take it in their constructors. Because the helper is cached, a later setTx
	 * call does not reach an already built domain.
	 */
	private ResourceDomain getDomain() {
        if (domain == null) {
            domain = new ResourceDomain(userContext, dbExecutor);
            domain.setTx(tx);
        }
        return domain;
    }

    private ResourceDirectoryDomain getResourceDirectoryDomain() {
        if (resourceDirectoryDomain == null) {
            resourceDirectoryDomain = new ResourceDirectoryDomain(tx, dbExecutor, userContext);
        }
        return resourceDirectoryDomain;
    }

    private ChartDomain getChartDomain() {
        if (chartDomain == null) {
            chartDomain = new ChartDomain(tx, dbExecutor, userContext);
        }
        return chartDomain;
    }

    /**
     * The reference helper only needs the executor; it takes no user context or transaction
     * manager.
     */
    private ReferenceDomain getReferenceDomain() {
        if (referenceDomain == null) {
            referenceDomain = new ReferenceDomain(dbExecutor);
        }
        return referenceDomain;
    }

    /**
     * 创建或修改资源,名称由领域层生成以避免重复
     *
     * @param params model
     * @return 保存后的资源
     */
    @CheckSpacePermit(type = SpaceResourceEnum.SUBJECT, pattern = "model.subjectId")
    public byte[] saveOrUpdateResource(Map<String, String> params) {
        try {
            // The id is copied from the decoded model so the domain receives it. It is then
            // replaced with the returned id, so the response always carries the saved record's id,
            // including for a new resource.
            ResourceVO vo = JsonUtil.decodeFromString(params.get("model"), ResourceVO.class);
            ResourcePO po = new ResourcePO();
            po.setResourceDirectoryId(vo.getResourceDirectoryId());
            po.setType(vo.getResourceType());
            po.setName(vo.getResourceName());
            po.setSubjectId(vo.getSubjectId());
            po.setId(vo.getId());
            String id = getDomain().saveOrUpdateWithGenerateName(po);
            po.setId(id);
            return ResponseUtil.output(new ResponseSuccessWrap(po.toVO()));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 重命名资源
     * id变量必须
     * resourceName变量必须
     *
     * @param params id必须， resourceName
     * @return 执行成功
     */
    @CheckSpacePermit(type = SpaceResourceEnum.RESOURCE, pattern = "id")
    public byte[] rename(Map<String, String> params) {
        try {
            String id = params.get("id");
            String name = params.get("resourceName");
            if (StringUtils.isEmpty(id)) {
                throw new IllegalArgumentException("资源ID不能为空");
            }
            if (StringUtils.isEmpty(name)) {
                throw new IllegalArgumentException("资源名称不能为空");
            }
            // The object carries only id and name, with every other field left null. It goes
            // through the same name-generating save as saveOrUpdateResource, and the returned id
            // is not used.
            ResourcePO po = new ResourcePO();
            po.setId(id);
            po.setName(name);
            getDomain().saveOrUpdateWithGenerateName(po);
            return ResponseUtil.output(new ResponseSuccessWrap(Boolean.TRUE));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 根据ID查询资源
     *
     * @param params id必须
     * @return 资源详情
     */
    @CheckSpacePermit(type = SpaceResourceEnum.RESOURCE, pattern = "id")
    public byte[] getDetail(Map<String, String> params) {
        try {
            String id = params.get("id");
            if (StringUtils.isEmpty(id)) {
                throw new IllegalArgumentException("资源ID不能为空");
            }
            // The domain's result is converted with toVO and returned as the detail.
            ResourcePO po = getDomain().getById(id);
            return ResponseUtil.output(new ResponseSuccessWrap(po.toVO()));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

	/**
	 * 查询主题下的所有资源列表
	 * 
	 * @param params subjectId必须
	 * 
	 * @return 资源列表
	 */
	@CheckSpacePermit(type = SpaceResourceEnum.SUBJECT, pattern = "subjectId")
	public byte[] listBySubjectId(Map<String, String> params) {
		try {
			String subjectId = params.get("subjectId");
			if (StringUtils.isEmpty(subjectId)) {
				throw new IllegalArgumentException("主题 ID 不能为空");
			}
			List<ResourceVO> list = getDomain().listBySubjectId(subjectId);
			return ResponseUtil.output(new ResponseSuccessWrap(list));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * 根据资源文件夹ID查询资源列表
	 * 
	 * @param params resourceDirectoryId必须
	 * 
	 * @return 资源列表
	 */
	@CheckSpacePermit(type = SpaceResourceEnum.RESOURCE_DIRECTORY, pattern = "resourceDirectoryId")
	public byte[] listByDirectoryId(Map<String, String> params) {
		try {
			String resourceDirectoryId = params.get("resourceDirectoryId");
			if (StringUtils.isEmpty(resourceDirectoryId)) {
				throw new IllegalArgumentException("资源文件夹ID不能为空");
			}
            List<ResourceVO> list = getDomain().listByDirectoryId(resourceDirectoryId);
            return ResponseUtil.output(new ResponseSuccessWrap(list));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 根据主题ID和资源类型查询资源列表
     * 
     * @param params subjectId（必填）, resourceType（必填）
     * @return 资源列表
     */
    @CheckSpacePermit(type = SpaceResourceEnum.SUBJECT, pattern = "subjectId")
    public byte[] listBySubjectIdAndResourceType(Map<String, String> params) {
        try {
            String subjectId = params.get("subjectId");
            String resourceType = params.get("resourceType");

            if (StringUtils.isEmpty(subjectId)) {
                throw new IllegalArgumentException("主题 ID 不能为空");
            }
            if (StringUtils.isEmpty(resourceType)) {
                throw new IllegalArgumentException("资源类型不能为空");
            }

            // The raw type code is converted with ResourceType.fromCode before the domain query;
            // the subject and type checks above run first.
            List<ResourceVO> list = getDomain().listBySubjectIdAndResourceType(subjectId, ResourceType.fromCode(resourceType));
            return ResponseUtil.output(new ResponseSuccessWrap(list));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }


	/**
	 * 删除资源
	 * 
	 * @param params id必须
	 * @return 删除成功
	 */
	@CheckSpacePermit(type = SpaceResourceEnum.RESOURCE, pattern = "id")
	public byte[] delete(Map<String, String> params) {
		try {
			String id = params.get("id");
			if (StringUtils.isEmpty(id)) {
				throw new IllegalArgumentException("资源ID不能为空");
			}
			// The success response carries a fixed message rather than a flag.
			getDomain().delete(id);
			return ResponseUtil.output(new ResponseSuccessWrap("删除成功"));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * 移动资源到不同的资源目录
	 * 
	 * @param params id必须，resourceDirectoryId为目标目录
	 * @return 移动成功
	 */
    @CheckSpacePermit(type = SpaceResourceEnum.RESOURCE, pattern = "id")
    public byte[] moveResource(Map<String, String> params) {
        try {
            String id = params.get("id");
            String resourceDirectoryId = params.get("resourceDirectoryId");
            if (StringUtils.isEmpty(id)) {
                throw new IllegalArgumentException("资源ID不能为空");
            }

            // Only id is checked; the target directory is passed on as received, even when it is
            // null or empty.
            getDomain().moveResource(id, resourceDirectoryId);
            return ResponseUtil.output(new ResponseSuccessWrap(Boolean.TRUE));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 拷贝(创建)资源
     *
     * @param params id必须，resourceDirectoryId，resourceName
     * @return 拷贝生成的资源
     */
    @CheckSpacePermit(type = SpaceResourceEnum.RESOURCE, pattern = "id")
    public byte[] copyResource(Map<String, String> params) {
        try {
            String id = params.get("id");
            String resourceDirectoryId = params.get("resourceDirectoryId");
            String name = params.get("resourceName");
            if (StringUtils.isEmpty(id)) {
                throw new IllegalArgumentException("源资源ID不能为空");
            }
            // A missing target directory becomes the empty string, so the copy is never asked for
            // a null directory. The name may still be null.
            if (StringUtils.isEmpty(resourceDirectoryId)) {
                // 没有目标目录时使用空目录ID
                resourceDirectoryId = "";
            }
            // The copy runs through the domain's transactional path, and the new resource is
            // returned as a view object.
            ResourcePO resourcePO = getDomain().copyResourceWithTx(id,resourceDirectoryId, name);
            return ResponseUtil.output(new ResponseSuccessWrap(resourcePO.toVO()));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

	/**
	 * 构建资源树结构
	 * 
	 * @param params 包含subjectId、resourceType和filterEmptyFolders参数的Map
	 * @return 树节点列表
	 */
    @CheckSpacePermit(type = SpaceResourceEnum.SUBJECT, pattern = "subjectId")
    public byte[] getResourceTree(Map<String, String> params) {
        try {
            String subjectId = params.get("subjectId");
            // The type code is converted before subjectId is checked, so a failure in fromCode is
            // reported first.
            ResourceType resourceType = ResourceType.fromCode(params.get("resourceType"));
            // Only the exact string "true" turns filtering on; "TRUE", "1" or an absent value all
            // give false.
            boolean filterEmptyFolders = "true".equals(params.get("filterEmptyFolders"));

            if (StringUtils.isEmpty(subjectId)) {
                throw new IllegalArgumentException("主题ID不能为空");
            }

            List<ResourceTreeNodeVO> tree = getDomain().buildResourceTree(subjectId, resourceType, filterEmptyFolders);
            return ResponseUtil.output(new ResponseSuccessWrap(tree));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 构建资源文件夹树
     * 
     * @param params 包含subjectId和resourceType参数的Map
     * @return 根节点
     */
    @CheckSpacePermit(type = SpaceResourceEnum.SUBJECT, pattern = "subjectId")
    public byte[] getResourceDirectoryTree(Map<String, String> params) {
        try {
			String subjectId = params.get("subjectId");
			if (StringUtils.isEmpty(subjectId)) {
				throw new IllegalArgumentException("主题ID不能为空");
			}
            String resourceType = params.get("resourceType");
            // The type is passed as the raw string here, unlike getResourceTree, which converts it
            // first; it is not checked and may be null.
            ResourceDirectoryTreeVO rootNode = getResourceDirectoryDomain().buildDirectoryTree(subjectId, resourceType);
            return ResponseUtil.output(new ResponseSuccessWrap(rootNode));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 保存资源文件夹
     *
     * @param params model
     * @return 文件夹ID
     */
	@CheckSpacePermit(type = SpaceResourceEnum.SUBJECT, pattern = "model.subjectId")
	public byte[] saveResourceDirectory(Map<String, String> params) {
		try {
			ResourceDirectoryVO resourceDirectoryVO = JsonUtil.decodeFromString(params.get("model"),
					ResourceDirectoryVO.class);
			// The domain creates the directory and returns the new id, which is the whole response
			// body.
			String resourceDirectoryId = getResourceDirectoryDomain().create(resourceDirectoryVO);
			return ResponseUtil.output(new ResponseSuccessWrap(resourceDirectoryId));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

    /**
     * 更新资源文件夹
     *
     * @param params model
     * @return 文件夹id
     */
    @CheckSpacePermit(type = SpaceResourceEnum.SUBJECT, pattern = "model.subjectId")
    public byte[] updateResourceDirectory(Map<String, String> params) {
        try {
            ResourceDirectoryVO resourceDirectoryVO = JsonUtil.decodeFromString(params.get("model"), ResourceDirectoryVO.class);
            // Returns the id the domain reports for the updated directory.
            String resourceDirectoryId = getResourceDirectoryDomain().update(resourceDirectoryVO);
            return ResponseUtil.output(new ResponseSuccessWrap(resourceDirectoryId));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }


    /**
     * 删除资源文件夹
     * 
     * @param params id
     * @return 是否删除成功
     */
    @CheckSpacePermit(type = SpaceResourceEnum.RESOURCE_DIRECTORY, pattern = "id")
    public byte[] deleteResourceDirectory(Map<String, String> params) {
        try {
            String id = params.get("id");
            // The id is not checked here; whatever the domain returns for the deletion is wrapped
            // as the result.
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(getResourceDirectoryDomain().deleteResourceDirectory(id));
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 校验资源权限
     * 
     * @param resourceId 资源ID
     * @return 权限校验结果
     */
    public byte[] checkResourcePermission(String resourceId) {
        // This handler has no permission annotation; the domain call either returns or throws, so
        // true means the check passed and a refusal arrives as the exception response.
        try {
            getDomain().checkResourcePermission(resourceId);
            return ResponseUtil.output(new ResponseSuccessWrap(true));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 批量检查名称是否重复
     *
     * @param params models
     * @return 每个资源的名称重复检查结果列表
     */
	@CheckSpacePermit(type = SpaceResourceEnum.SUBJECT, pattern = "models.*.subjectId")
	public byte[] batchCheckDuplicateNames(Map<String, String> params) {
		try {
			List<ResourceVO> resources = JsonUtil.decodeFromStringToList(params.get("models"), ResourceVO.class);
			// A null or empty list is rejected before any domain call.
			if (resources == null || resources.isEmpty()) {
				throw new IllegalArgumentException("资源列表不能为空");
			}

			// One result map per input resource, as the domain builds them.
			List<Map<String, Object>> results = getDomain().batchCheckDuplicateNames(resources);
			return ResponseUtil.output(new ResponseSuccessWrap(results));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

    /**
     * 获取主题下最近编辑的资源
     * 
     * @param params subjectId
     * @return 最近编辑的资源
     */
    @CheckSpacePermit(type = SpaceResourceEnum.SUBJECT, pattern = "subjectId")
    public byte[] getLastEditedResource(Map<String, String> params) {
        try {
            String subjectId = params.get("subjectId");
            if (StringUtils.isEmpty(subjectId)) {
                throw new IllegalArgumentException("主题ID不能为空");
            }
            ResourceVO vo = getDomain().getLastEditedResource(subjectId);
            return ResponseUtil.output(new ResponseSuccessWrap(vo));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 获取图表所包含的字段
     * 
     * @param params chartId
     * @return 以fields为键的字段列表
     */
    @CheckSpacePermit(type = SpaceResourceEnum.RESOURCE, pattern = "chartId")
    public byte[] getChartFields(Map<String, String> params) {
        try {
            String chartId = params.get("chartId");
            if (StringUtils.isEmpty(chartId)) {
                throw new IllegalArgumentException("图表ID不能为空");
            }
            List<Map<String, String>> fields = getChartDomain().extractChartFields(chartId);
            // The field list is placed under the key "fields" instead of being returned bare.
            Map<String, Object> result = new HashMap<>();
            result.put("fields", fields);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 查找与给定图表引用同一表格的资源ID列表
     *
     * @param params chartId
     * @return 与输入图表同源的资源ID列表
     */
    @CheckSpacePermit(type = SpaceResourceEnum.RESOURCE, pattern = "chartId")
    public byte[] getSameSourceResources(Map<String, String> params) {
        try {
            String chartId = params.get("chartId");
            if (StringUtils.isEmpty(chartId)) {
                throw new IllegalArgumentException("图表ID不能为空");
            }

            // An empty list means the chart has no table reference, not that it failed.
            List<String> resourceIds = getReferenceDomain().getSameSourceResourceIds(chartId);
            return ResponseUtil.output(new ResponseSuccessWrap(resourceIds));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 获取仪表板下的表格引用关系
     * 
     * @param params 包含dashboardId和sourceChartId参数
     * @return 表格引用关系映射
     */
    @CheckSpacePermit(type = SpaceResourceEnum.RESOURCE, pattern = "dashboardId")
    public byte[] getDashboardTableReferences(Map<String, String> params) {
        try {
            String dashboardId = params.get("dashboardId");
            String sourceChartId = params.get("sourceChartId");

            if (StringUtils.isEmpty(dashboardId)) {
                throw new IllegalArgumentException("仪表板ID不能为空");
            }

            // Unlike the cached helpers, a new dashboard domain is built on every call from the
            // current context, transaction manager and executor.
            DashboardDesignDomain dashboardDomain = new DashboardDesignDomain(userContext, tx, dbExecutor);

			// sourceChartId is optional and is passed through unchecked, so it may be null.
			Map<String, Object> result = dashboardDomain.getDashboardTableReferences(dashboardId, sourceChartId);

			return ResponseUtil.output(new ResponseSuccessWrap(result));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

}
