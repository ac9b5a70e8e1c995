/*
 * Base for a named group with visible and modified flags and an AccountInfo model, which stays
 * null until createModel is called.
 */
package unnamed;

public abstract class GroupBase {
  public String name;
  public boolean visible;
  private boolean modified;
  private AccountInfo model;
  public  void createModel(){
    model = new AccountInfo(this);
  }
  public AccountInfo getModel() {
	return model;
}
  public boolean isModified() {
    return modified;
 }
  public void setModified(boolean modified) {
    this.modified = modified;
 }
  
  public GroupBase(String title) {
    this.name = title;
  }
}
