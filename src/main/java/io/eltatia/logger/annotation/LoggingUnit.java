/*
 * Holds per-call logging options and builds them through a nested Builder, which can start from
 * another LoggingUnit or from a Logging annotation and then adjust single options. Each Builder
 * creates one LoggingUnit when it is constructed, and build returns that same object, so setter
 * calls made on the builder after build still change the unit already handed out. The annotation
 * path copies neither valid nor type, so those keep their defaults of true and JSON unless set
 * afterwards. The unit's own getters and setters read and write the fields directly, without the
 * builder's normalisation.
 */
package io.eltatia.logger.annotation;

import io.eltatia.logger.PreDefinition;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LoggingUnit {

    /**
     * Private, so new instances come only from the nested Builder.
     */
    private LoggingUnit() {
    }

    private boolean valid = true;
    private boolean parameters = true;
    private boolean returns = true;
    private boolean returnsAndParameters = false;
    private boolean reset = false;

    private int skipStacks = 0;
    private int skipRandom = Integer.MAX_VALUE;
    /**
     * The default is a mutable set holding only Exception; the array overload of catchExceptions
     * replaces it with an unmodifiable copy.
     */
    private Set<Class<? extends Throwable>> catchExceptions = new HashSet<>(
            Arrays.asList(Exception.class));
    private boolean skipThrow = false;

    private boolean catchLogging = false;
    /**
     * Both stay null unless given a non-empty set or array, so an annotation using the empty
     * defaults leaves them null rather than empty.
     */
    private Set<Class<?>> catchClasses = null;
    private Set<String> catchPackages = null;

    private String[] sanitizerPatterns;
    private String step;
    private PreDefinition.TYPE type = PreDefinition.TYPE.JSON;

    public static Builder Builder() {
        return new Builder();
    }

    public static class Builder {
        private LoggingUnit loggingUnit = new LoggingUnit();

        /**
         * Copies every field of the given unit, including valid and type, and returns null instead
         * of this builder when the argument is null. The set fields go through the Set overloads,
         * so the copy shares the source unit's set objects, and it shares the pattern array as
         * well. A step that is blank after trimming becomes null; any other step loses its '|'
         * characters in step(), so " | " becomes two spaces rather than null.
         */
        public Builder builder(LoggingUnit loggingUnit) {
            if (loggingUnit == null) {
                return null;
            }
            return valid(loggingUnit.valid)
                    .parameters(loggingUnit.parameters)
                    .returns(loggingUnit.returns)
                    .returnsAndParameters(loggingUnit.returnsAndParameters)
                    .reset(loggingUnit.reset)
                    .skipStacks(loggingUnit.skipStacks)
                    .skipRandom(loggingUnit.skipRandom)
                    .catchLogging(loggingUnit.catchLogging)
                    .catchClasses(loggingUnit.catchClasses)
                    .catchPackages(loggingUnit.catchPackages)
                    .catchExceptions(loggingUnit.catchExceptions)
                    .skipThrow(loggingUnit.skipThrow)
                    .sanitizerPatterns(loggingUnit.sanitizerPatterns)
                    .type(loggingUnit.type)
                    .step(loggingUnit.step != null && loggingUnit.step.trim().isEmpty() ? null : loggingUnit.step);
        }

        /**
         * Each array element selects an array overload, where an empty array leaves the current
         * value untouched, so catchExceptions = {} keeps the default Exception set. Returns null
         * when the annotation is null.
         */
        public Builder builder(Logging logging) {
            if (logging == null) {
                return null;
            }
            return parameters(logging.parameters())
                    .returns(logging.returns())
                    .returnsAndParameters(logging.returnsAndParameters())
                    .reset(logging.reset())
                    .skipStacks(logging.skipStacks())
                    .skipRandom(logging.skipRandom())
                    .catchLogging(logging.catchLogging())
                    .catchClasses(logging.catchClasses())
                    .catchPackages(logging.catchPackages())
                    .catchExceptions(logging.catchExceptions())
                    .skipThrow(logging.skipThrow())
                    .sanitizerPatterns(logging.sanitizerPatterns())
                    .step(logging.step() != null && logging.step().trim().isEmpty() ? null : logging.step());
        }

        public Builder valid(boolean valid) {
            loggingUnit.valid = valid;
            return this;
        }

        public Builder parameters(boolean parameters) {
            loggingUnit.parameters = parameters;
            return this;
        }

        public Builder returns(boolean returns) {
            loggingUnit.returns = returns;
            return this;
        }

        public Builder returnsAndParameters(boolean returnsAndParameters) {
            loggingUnit.returnsAndParameters = returnsAndParameters;
            return this;
        }

        public Builder reset(boolean reset) {
            loggingUnit.reset = reset;
            return this;
        }

        public Builder skipStacks(int skipStacks) {
            // Any negative count is stored as -1, so -5 becomes -1 while 0 and 3 are kept.
            loggingUnit.skipStacks = skipStacks < 0 ? -1 : skipStacks;
            return this;
        }

        public Builder catchExceptions(Set<Class<? extends Throwable>> catchExceptions) {
            // Stores the given set itself, null included, with no copy or wrapping.
            loggingUnit.catchExceptions = catchExceptions;
            return this;
        }

        public Builder catchExceptions(Class<? extends Throwable>... catchExceptions) {
            // A null or empty array leaves the current set unchanged; otherwise duplicates
            // collapse into an unmodifiable HashSet copy, so later changes to the array have no
            // effect.
            if (catchExceptions != null && catchExceptions.length > 0) {
                catchExceptions(Collections.<Class<? extends Throwable>>unmodifiableSet(
                        new HashSet<Class<? extends Throwable>>(Arrays.asList(catchExceptions))));
            }
            return this;
        }

        public Builder skipThrow(boolean skipThrow) {
            loggingUnit.skipThrow = skipThrow;
            return this;
        }

        public Builder skipRandom(int skipRandom) {
            loggingUnit.skipRandom = skipRandom;
            return this;
        }

        public Builder catchClasses(Set<Class<?>> catchClasses) {
            loggingUnit.catchClasses = catchClasses;
            return this;
        }

        public Builder catchClasses(Class<?>... catchClasses) {
            // Same rule as catchExceptions: null or empty input keeps the previous value, which is
            // null for a fresh unit.
            if (catchClasses != null && catchClasses.length > 0) {
                catchClasses(Collections.unmodifiableSet(new HashSet<>(Arrays.asList(catchClasses))));
            }
            return this;
        }

        public Builder catchPackages(Set<String> catchPackages) {
            loggingUnit.catchPackages = catchPackages;
            return this;
        }

        public Builder catchPackages(String... catchPackages) {
            if (catchPackages != null && catchPackages.length > 0) {
                catchPackages(Collections.unmodifiableSet(new HashSet<>(Arrays.asList(catchPackages))));
            }
            return this;
        }

        public Builder sanitizerPatterns(String... sanitizerPatterns) {
            // Null or empty input is ignored; otherwise the array reference is kept as is, so a
            // caller that later edits it changes this unit's patterns.
            if (sanitizerPatterns != null && sanitizerPatterns.length > 0) {
                loggingUnit.sanitizerPatterns = sanitizerPatterns;
            }
            return this;
        }

        public Builder type(PreDefinition.TYPE type) {
            loggingUnit.type = type;
            return this;
        }

        public Builder step(String step) {
            // Removes every '|', the same character as PreDefinition.SEGAMENT, so "a|b" is stored
            // as "ab"; null stays null, and blank text is not turned into null here.
            loggingUnit.step = step == null ? null : step.replace("|", "");
            return this;
        }

        public Builder catchLogging(boolean catchLogging) {
            loggingUnit.catchLogging = catchLogging;
            return this;
        }

        /**
         * Returns the builder's own instance, not a copy, so a second build call yields the same
         * object.
         */
        public LoggingUnit build() {
            return loggingUnit;
        }

    }

    public boolean getParameters() {
        return parameters;
    }

    public boolean getReturns() {
        return returns;
    }

    public boolean getReturnsAndParameters() {
        return returnsAndParameters;
    }

    public boolean getReset() {
        return reset;
    }

    public Set<Class<? extends Throwable>> getCatchExceptions() {
        return catchExceptions;
    }

    public int getSkipStacks() {
        return skipStacks;
    }

    /**
     * Stores the value as given, without the clamp to -1 that Builder.skipStacks applies.
     */
    public void setSkipStacks(int skipStacks) {
        this.skipStacks = skipStacks;
    }

    public Set<Class<?>> getCatchClasses() {
        return catchClasses;
    }

    public void setCatchClasses(Set<Class<?>> catchClasses) {
        this.catchClasses = catchClasses;
    }

    public Set<String> getCatchPackages() {
        return catchPackages;
    }

    public void setCatchPackages(Set<String> catchPackages) {
        this.catchPackages = catchPackages;
    }

    public String getStep() {
        return step;
    }

    /**
     * Keeps '|' characters, unlike Builder.step.
     */
    public void setStep(String step) {
        this.step = step;
    }

    public boolean getValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean getSkipThrow() {
        return skipThrow;
    }

    public void setSkipThrow(boolean skipThrow) {
        this.skipThrow = skipThrow;
    }

    public String[] getSanitizerPatterns() {
        return sanitizerPatterns;
    }

    public void setSanitizerPatterns(String[] sanitizerPatterns) {
        this.sanitizerPatterns = sanitizerPatterns;
    }

    public PreDefinition.TYPE getType() {
        return type;
    }

    public void setType(PreDefinition.TYPE type) {
        this.type = type;
    }

    public boolean getCatchLogging() {
        return catchLogging;
    }

    public void setCatchLogging(boolean catchLogging) {
        this.catchLogging = catchLogging;
    }

    public int getSkipRandom() {
        return skipRandom;
    }

    public void setSkipRandom(int skipRandom) {
        this.skipRandom = skipRandom;
    }

}
