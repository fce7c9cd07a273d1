/*
 * Contract for building the query semantic model of one subject.
 */
package com.dornemex.abi.ai.recall.data.semantic;

/**
 * 子主体语义模型构建接口。
 */
public interface SemanticModelBuilder {

    SubjectQuerySemanticModel build(String subjectId);
}
