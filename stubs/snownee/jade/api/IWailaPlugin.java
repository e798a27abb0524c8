// Stand-in for the Jade API's snownee.jade.api.IWailaPlugin: a Jade plugin; Jade calls its registration methods.
package snownee.jade.api;

public interface IWailaPlugin {
    default void register(IWailaCommonRegistration registration) {}

    default void registerClient(IWailaClientRegistration registration) {}
}
