// Stand-in for the Kingdee platform's IFormPlugin: a form plug-in.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
