// Stand-in for the Jade API's snownee.jade.api.IWailaCommonRegistration: where a plugin adds its server-side providers
// (the mod adds none).
package snownee.jade.api;

public interface IWailaCommonRegistration {
}
