/*
 * Defines in-memory row predicates: a comparator receives one compare value, then excute tests
 * each row value against it. Each operator has its own class. Negated operators subclass their
 * positive form and invert its result, so their null handling is inverted too. Ordering
 * comparators call compareTo on the compare value, so row values must be of a type it accepts,
 * otherwise ClassCastException.
 */
package com.dornemex.abi.data.model.runtime;

import com.dornemex.abi.common.daterange.RuntimeRelativeDateRange;

import java.sql.Timestamp;
import java.util.Set;

public interface IComparator {
    public boolean excute(Object o);

    public void setCompareValue(Object compareValue);

    /**
     * Holds the compare value. getComparableValue turns any non-Comparable value into null, so
     * such a value behaves like no value at all.
     */
    public static abstract class AbstractComparator  implements IComparator {

        protected Object compareValue;

        @Override
        public void setCompareValue(Object compareValue){
            this.compareValue = compareValue;
        }

        protected Comparable getComparableValue(){
            if(compareValue instanceof Comparable){
                return (Comparable)compareValue;
            }
            return null;
        }
    }

    public static class UnSupportComparator extends AbstractComparator {
        @Override
        public boolean excute(Object otherValue){
            return false;
        }
    }

    /**
     * Both null matches, and exactly one null does not. Otherwise compareTo must return 0, so
     * BigDecimal 1.0 matches 1.00 even though equals would differ.
     */
    public static class EqualComparator extends AbstractComparator {
        @Override
        public boolean excute(Object otherValue){
            if(getComparableValue() == null){
                if(otherValue ==null){
                    return true;
                }else{
                    return false;
                }
            }

            if(otherValue ==null){
                return false;
            }

            int result =getComparableValue().compareTo(otherValue);
            return result == 0;
        }
    }


    /**
     * Negation of EQUAL, so a null row against a non-null value yields true.
     */
    public static class NotEqualComparator extends EqualComparator {
        @Override
        public boolean excute(Object otherValue){
            return !super.excute(otherValue);
        }
    }

    /**
     * The compare value is ignored. An empty string counts as null, so "" matches NULL and fails
     * NOT_NULL.
     */
    public static class NullComparator extends AbstractComparator {
        @Override
        public boolean excute(Object otherValue){
            return otherValue == null || otherValue instanceof String && "".equals(otherValue);
        }
    }

    public static class NotNullComparator extends NullComparator {
        @Override
        public boolean excute(Object otherValue){
            return !super.excute(otherValue);
        }
    }

    /**
     * compareValue.compareTo(row) < 0 means the row is larger. For example, value 5 and row 7 give
     * -1, which is true. A null on either side gives false.
     */
    public static class GreaterComparator extends AbstractComparator {
        @Override
        public boolean excute(Object otherValue){
            if(otherValue == null || getComparableValue() == null ){
                return false;
            }
            int result =getComparableValue().compareTo(otherValue);
            return result < 0 ;
        }
    }

    /**
     * The sign is reversed: value 5 and row 3 give compareTo 1, which is true. A null on either
     * side gives false.
     */
    public static class LessComparator extends AbstractComparator {
        @Override
        public boolean excute(Object otherValue){
            if(otherValue == null || getComparableValue() == null ){
                return false;
            }
            int result =getComparableValue().compareTo(otherValue);
            return (result > 0) ;
        }
    }

    /**
     * Unlike GREATER, both sides null returns true. Value 5 with row 5 gives 0, which is true.
     */
    public static class GreaterEqualComparator extends AbstractComparator {
        @Override
        public boolean excute(Object otherValue){
            if(getComparableValue() == null){
                if(otherValue ==null){
                    return true;
                }else{
                    return false;
                }
            }

            if(otherValue ==null){
                return false;
            }

            int result =getComparableValue().compareTo(otherValue);
            return result <= 0;
        }
    }

    /**
     * Mirror of GREATER_EQUAL: both null is true, and value 5 with row 4 gives 1, which is true.
     */
    public static class LessEqualComparator extends AbstractComparator {
        @Override
        public boolean excute(Object otherValue){
            if(getComparableValue() == null){
                if(otherValue ==null){
                    return true;
                }else{
                    return false;
                }
            }

            if(otherValue ==null){
                return false;
            }

            int result =getComparableValue().compareTo(otherValue);
            return result >= 0;
        }
    }


    /**
     * The compare value must be a RuntimeRelativeDateRange, otherwise false. Timestamp rows are
     * checked against Timestamp bounds and other rows against the calendar bounds, as start <= row
     * < end.
     */
    public static class RelativeDateRangeComparator extends AbstractComparator {
        @Override
        public boolean excute(Object otherValue){
            if(compareValue ==null){
                if(otherValue ==null){
                    return true;
                }else{
                    return false;
                }
            }

            if(otherValue ==null){
                return false;
            }

            if(!(compareValue instanceof RuntimeRelativeDateRange)){
                return false;
            }
            RuntimeRelativeDateRange r = (RuntimeRelativeDateRange) compareValue;
            boolean isTimeStamp = otherValue instanceof Timestamp;
            GreaterEqualComparator startComparator = new GreaterEqualComparator();
            startComparator.setCompareValue(isTimeStamp ? new Timestamp(r.getDateStart()):r.getCalendarStart());
            LessComparator endComparator = new LessComparator();
            endComparator.setCompareValue(isTimeStamp ?new Timestamp(r.getDateEnd()):r.getCalendarEndOpenInterval());
            // 闭区间包含结束日期，使用开区间，使用小于，不能用等于。
            return startComparator.excute(otherValue)&&
                    endComparator.excute(otherValue);
        }
    }

    /**
     * Text match on the toString of both values. A null compare value matches only a null row.
     */
    public static class StartWithComparator extends AbstractComparator {
        @Override
        public boolean excute(Object otherValue){
            if(getComparableValue() == null){
                if(otherValue ==null){
                    return true;
                }else{
                    return false;
                }
            }

            if(otherValue ==null){
                return false;
            }

            return otherValue.toString().startsWith(getComparableValue().toString());
        }
    }

    public static class EndWithComparator extends AbstractComparator {
        @Override
        public boolean excute(Object otherValue){
            if(getComparableValue() == null){
                if(otherValue ==null){
                    return true;
                }else{
                    return false;
                }
            }

            if(otherValue ==null){
                return false;
            }

            return otherValue.toString().endsWith(getComparableValue().toString());
        }
    }


    /**
     * Substring match on text: value "ab" matches row "cab". An empty-string value matches every
     * non-null row.
     */
    public static class IncludeComparator extends AbstractComparator {
        @Override
        public boolean excute(Object otherValue){
            if(getComparableValue() == null){
                if(otherValue ==null){
                    return true;
                }else{
                    return false;
                }
            }

            if(otherValue ==null){
                return false;
            }

            return otherValue.toString().contains(getComparableValue().toString());
        }
    }

    /**
     * Negated text matches. A null row against a non-null value gives true.
     */
    public static class NotIncludeComparator extends IncludeComparator {
        @Override
        public boolean excute(Object otherValue){
            return !super.excute(otherValue);
        }
    }

    public static class NotStartWithComparator extends StartWithComparator {
        @Override
        public boolean excute(Object otherValue){
            return !super.excute(otherValue);
        }
    }

    public static class NotEndWithComparator extends EndWithComparator {
        @Override
        public boolean excute(Object otherValue){
            return !super.excute(otherValue);
        }
    }


    /**
     * The compare value must be a Set, otherwise ClassCastException. Membership uses the set's
     * contains, so the row type must match the element type: Long 1 is not equal to Integer 1.
     */
    public static class InComparator extends AbstractComparator {
        @Override
        public boolean excute(Object otherValue){
            if(compareValue == null){
                if(otherValue ==null){
                    return true;
                }else{
                    return false;
                }
            }

            if(otherValue ==null){
                return false;
            }

            Set<?> arrays = (Set)compareValue;
            return arrays.contains(otherValue);
        }
    }

    /**
     * Negation of IN, so a null row against a non-null set gives true.
     */
    public static class NotInComparator extends InComparator {
        @Override
        public boolean excute(Object otherValue){
            return !super.excute(otherValue);
        }
    }



}
