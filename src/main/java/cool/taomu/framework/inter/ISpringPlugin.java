package cool.taomu.framework.inter;

/**
 * 由调用者的 Spring 容器提供 bean
 */
public interface ISpringPlugin {

    /**
     * The test returns a bean it built itself and ignores beanClass.
     */
    Object getBeanObject(Class<?> beanClass);
}
