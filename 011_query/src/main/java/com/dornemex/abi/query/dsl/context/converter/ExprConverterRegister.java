/*
 * Holds the single process-wide lookup table from grammar function names to the converters that
 * render them as Querydsl expressions. The private constructor creates one instance of every
 * supported converter and files it under the name that converter reports, lower-cased with English
 * rules, so getFunction matches names regardless of case. The table is filled once during class
 * initialisation and only read afterwards. Callers reach it through getInstance and get null back
 * for any name that has no converter.
 */
package com.dornemex.abi.query.dsl.context.converter;

import com.dornemex.abi.query.dsl.context.converter.impl.DimFunctionExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.aggregation.AvgExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.aggregation.CountExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.aggregation.CountdExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.aggregation.MaxExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.aggregation.MedianExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.aggregation.MinExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.aggregation.SumExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.conversion.FormatExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.conversion.ToDateExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.conversion.ToNumberExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.conversion.ToStringExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.conversion.ZnExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.custom.ContainsFunctionExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.custom.EndsWithFunctionExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.custom.InFunctionExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.custom.IsNullFunctionExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.custom.NotNullFunctionExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.custom.StartsWithFunctionExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.date.DateExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.date.DatediffExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.date.DayExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.date.FirstdayExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.date.HourExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.date.IsoweekExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.date.IsoweekdayExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.date.IsoweekyearExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.date.LastdayExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.date.MinuteExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.date.MonthExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.date.MonthdaysExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.date.NextdayExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.date.NowExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.date.QuarterExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.date.SecondExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.date.TimeExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.date.TodayExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.date.WeekExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.date.WeekdayExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.date.YearExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.logic.AndExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.logic.CaseExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.logic.IfExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.logic.NotExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.logic.OrExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.math.AbsExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.math.AcosExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.math.AsinExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.math.Atan2ExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.math.AtanExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.math.CosExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.math.DegreesExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.math.ExpExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.math.IntExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.math.LnExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.math.LogExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.math.MaximumExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.math.MinimumExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.math.ModExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.math.PiExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.math.PowerExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.math.RadiansExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.math.RoundExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.math.SignExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.math.SinExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.math.SqrtExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.math.TanExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.string.FindExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.string.LeftExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.string.LenExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.string.LowerExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.string.MidExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.string.PropertiesExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.string.ReplaceExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.string.ReptExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.string.RightExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.string.SearchExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.string.SplitExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.string.SubstituteExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.string.TrimExprConverter;
import com.dornemex.abi.query.dsl.context.converter.impl.string.UpperExprConverter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ExprConverterRegister {
    /**
     * Built eagerly during class initialisation. If any converter's getFunctionName returns null,
     * the constructor throws, class initialisation fails with ExceptionInInitializerError, and
     * every later use of this class fails as well.
     */
    private static final ExprConverterRegister instance = new ExprConverterRegister();
    /**
     * Keys are lower-cased function names. The map is written only from the constructor, through
     * the private registerConverter. Because the instance is published through a static final
     * field during class initialisation, readers on any thread see the complete map without
     * locking.
     */
    private final Map<String, DslExprConverter> converterMap = new HashMap<>();

    /**
     * Registration order matters only when names clash. put replaces an earlier entry, so if two
     * converters report names that are equal after lower-casing, getFunction returns the one
     * registered later, and no error is raised.
     */
    private ExprConverterRegister() {
        // Each converter object is created once here and reused by every later lookup rather than
        // built per call. The registry keeps only the name and the converter, never argument
        // counts or types, so any argument checking happens inside each converter's convert
        // method.
        registerConverter(new DimFunctionExprConverter());
        registerConverter(new IsNullFunctionExprConverter());
        registerConverter(new NotNullFunctionExprConverter());
        registerConverter(new InFunctionExprConverter());
        registerConverter(new ContainsFunctionExprConverter());
        registerConverter(new EndsWithFunctionExprConverter());
        registerConverter(new StartsWithFunctionExprConverter());

        // 聚合函数
        registerConverter(new AvgExprConverter());
        // Aggregation converters sit in the same flat map as the scalar functions. The registry
        // records no flag saying which names aggregate, so that distinction is left to the
        // converters or their callers.
        registerConverter(new CountExprConverter());
        registerConverter(new CountdExprConverter());
        registerConverter(new MaxExprConverter());
        registerConverter(new MedianExprConverter());
        registerConverter(new MinExprConverter());
        registerConverter(new SumExprConverter());
        // 表达式
        registerConverter(new PropertiesExprConverter());
        // 转换函数
        registerConverter(new FormatExprConverter());
        registerConverter(new ToDateExprConverter());
        registerConverter(new ToNumberExprConverter());
        registerConverter(new ToStringExprConverter());
        registerConverter(new ZnExprConverter());

        // 日期函数
        registerConverter(new DateExprConverter());
        registerConverter(new DatediffExprConverter());
        registerConverter(new DayExprConverter());
        registerConverter(new FirstdayExprConverter());
        registerConverter(new HourExprConverter());
        registerConverter(new IsoweekExprConverter());
        registerConverter(new IsoweekdayExprConverter());
        registerConverter(new IsoweekyearExprConverter());
        registerConverter(new LastdayExprConverter());
        registerConverter(new MinuteExprConverter());
        registerConverter(new MonthExprConverter());
        registerConverter(new MonthdaysExprConverter());
        registerConverter(new NextdayExprConverter());
        registerConverter(new NowExprConverter());
        registerConverter(new QuarterExprConverter());
        registerConverter(new SecondExprConverter());
        registerConverter(new TimeExprConverter());
        registerConverter(new TodayExprConverter());
        registerConverter(new WeekExprConverter());
        registerConverter(new WeekdayExprConverter());
        registerConverter(new YearExprConverter());

        // 逻辑函數
        registerConverter(new AndExprConverter());
        registerConverter(new CaseExprConverter());
        registerConverter(new IfExprConverter());
        registerConverter(new NotExprConverter());
        registerConverter(new OrExprConverter());

        // 數學函數
        registerConverter(new AbsExprConverter());
        registerConverter(new AcosExprConverter());
        registerConverter(new AsinExprConverter());
        registerConverter(new Atan2ExprConverter());
        registerConverter(new AtanExprConverter());
        registerConverter(new CosExprConverter());
        registerConverter(new DegreesExprConverter());
        registerConverter(new ExpExprConverter());
        registerConverter(new LnExprConverter());
        registerConverter(new LogExprConverter());
        registerConverter(new MaximumExprConverter());
        registerConverter(new MinimumExprConverter());
        registerConverter(new ModExprConverter());
        registerConverter(new PiExprConverter());
        registerConverter(new PowerExprConverter());
        registerConverter(new RadiansExprConverter());
        registerConverter(new RoundExprConverter());
        registerConverter(new SignExprConverter());
        registerConverter(new SinExprConverter());
        registerConverter(new SqrtExprConverter());
        registerConverter(new TanExprConverter());
        // IntExprConverter comes last in the math group rather than in alphabetical order. Since
        // entries are keyed by name, its position matters only if another converter reports the
        // same name.
        registerConverter(new IntExprConverter());

        // 字符串函数
        registerConverter(new FindExprConverter());
        registerConverter(new LeftExprConverter());
        registerConverter(new LenExprConverter());
        registerConverter(new LowerExprConverter());
        registerConverter(new MidExprConverter());
        registerConverter(new ReplaceExprConverter());
        registerConverter(new ReptExprConverter());
        registerConverter(new RightExprConverter());
        registerConverter(new SearchExprConverter());
        registerConverter(new SplitExprConverter());
        registerConverter(new SubstituteExprConverter());
        registerConverter(new TrimExprConverter());
        registerConverter(new UpperExprConverter());

    }

    /**
     * Returns the same eagerly built instance on every call, with no lazy creation or locking
     * involved.
     */
    public static ExprConverterRegister getInstance() {
        return instance;
    }

    /**
     * Private and called only from the constructor, which is what keeps the map fixed once
     * construction ends.
     */
    private void registerConverter(DslExprConverter converter) {
        String functionName = converter.getFunctionName();
        // Locale.ENGLISH keeps lower-casing independent of the default locale. Under a Turkish
        // default, for example, a name such as "IF" would lower-case to a dotless-i form and never
        // match the key a lookup builds. A null name throws NullPointerException here.
        converterMap.put(functionName.toLowerCase(Locale.ENGLISH), converter);
    }

    /**
     * Looks a name up case-insensitively: a converter reporting "Abc" is stored under "abc", so
     * "ABC", "Abc" and "abc" all return it. An unknown name yields null rather than an exception,
     * so callers must check the result. A null argument throws NullPointerException.
     */
    public DslExprConverter getFunction(String functionName) {
        // Must lower-case with the same locale as registerConverter; otherwise the keys written
        // and the keys looked up could differ for some letters.
        return converterMap.get(functionName.toLowerCase(Locale.ENGLISH));
    }
}
