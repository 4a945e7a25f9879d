/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.kabira.platform;

import com.kabira.platform.annotation.Asynchronous;
import com.kabira.platform.annotation.Managed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;

import static net.bytebuddy.matcher.ElementMatchers.declaresMethod;
import static net.bytebuddy.matcher.ElementMatchers.isAnnotatedWith;
import static net.bytebuddy.matcher.ElementMatchers.isConstructor;

/**
 * The stand-in's weaving, installed once with Byte Buddy when the stand-in first loads: the
 * constructors of {@code @Managed} classes store the new object, and a call to an
 * {@code @Asynchronous} method is queued instead of run.
 */
public final class Weaver
{
    private static final ThreadLocal<Boolean> s_direct = ThreadLocal.withInitial(() -> Boolean.FALSE);
    private static boolean s_installed;

    private Weaver()
    {
    }

    static synchronized void install()
    {
        if (s_installed)
        {
            return;
        }
        s_installed = true;
        new AgentBuilder.Default()
            .disableClassFormatChanges()
            .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
            .with(AgentBuilder.DescriptionStrategy.Default.POOL_FIRST)
            .with(AgentBuilder.Listener.StreamWriting.toSystemError().withErrorsOnly())
            .type(isAnnotatedWith(Managed.class).or(declaresMethod(isAnnotatedWith(Asynchronous.class))))
            .transform((builder, type, classLoader, module, domain) ->
            {
                if (type.getDeclaredAnnotations().isAnnotationPresent(Managed.class))
                {
                    builder = builder.visit(Advice.to(StoreAdvice.class).on(isConstructor()));
                }
                return builder.visit(Advice.to(QueueAdvice.class).on(isAnnotatedWith(Asynchronous.class)));
            })
            .installOn(ByteBuddyAgent.install());
    }

    /**
     * Called on entry to an {@code @Asynchronous} method.
     *
     * @return true when the call was queued and the body must be skipped
     */
    public static boolean queue(Object self, Method method, Object[] arguments)
    {
        if (s_direct.get())
        {
            s_direct.set(Boolean.FALSE);
            return false;
        }
        Transaction.queue(() -> invoke(self, method, arguments));
        return true;
    }

    private static void invoke(Object self, Method method, Object[] arguments)
    {
        try
        {
            method.setAccessible(true);
            s_direct.set(Boolean.TRUE);
            method.invoke(self, arguments);
        }
        catch (InvocationTargetException exception)
        {
            if (exception.getCause() instanceof RuntimeException)
            {
                throw (RuntimeException) exception.getCause();
            }
            throw new IllegalStateException(exception.getCause());
        }
        catch (IllegalAccessException exception)
        {
            throw new IllegalStateException(exception);
        }
        finally
        {
            s_direct.set(Boolean.FALSE);
        }
    }

    static class StoreAdvice
    {
        @Advice.OnMethodExit
        static void exit(@Advice.This Object self)
        {
            ManagedObject.manage(self);
        }
    }

    static class QueueAdvice
    {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        static boolean enter(@Advice.This Object self, @Advice.Origin Method method,
                             @Advice.AllArguments Object[] arguments)
        {
            return Weaver.queue(self, method, arguments);
        }
    }
}
