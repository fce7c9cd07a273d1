/*
 * Trims a union entity's children. fixUnionEntityChild does nothing in the datamodeling scene; in
 * any other scene it delegates to the subclass's doFixEntityChild, which can use the shared
 * filterProcessor.
 */
package com.dornemex.abi.data.model.runtime.process;

import com.dornemex.abi.data.model.designtime.UnionEntity;

public abstract class AbstractFixUnionEntityChildProcessor {

  private BoxFixScene fixScene;

  protected FixUnionChildEntityFilter filterProcessor = new FixUnionChildEntityFilter();

  public AbstractFixUnionEntityChildProcessor(BoxFixScene fixScene) {
    this.fixScene = fixScene;
  }

  public void fixUnionEntityChild(UnionEntity unionEntity) {
    if (fixScene == BoxFixScene.datamodeling) {
      return; // 建模场景不做裁剪
    }

    doFixEntityChild(unionEntity);
  }

  protected abstract void doFixEntityChild(UnionEntity unionEntity);
}
