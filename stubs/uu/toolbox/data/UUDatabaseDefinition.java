// Stand-in for the uu.toolbox library: a database's name, version and models; by default read from the class's @UUSqlDatabase.
package uu.toolbox.data;

import java.util.ArrayList;

public interface UUDatabaseDefinition
{
    default String getDatabaseName()
    {
        return getClass().getAnnotation(UUSqlDatabase.class).name();
    }

    default int getVersion()
    {
        return getClass().getAnnotation(UUSqlDatabase.class).version();
    }

    // Listed classes that are not UUDataModels are skipped.
    default ArrayList<UUDataModel> getDataModels(int version)
    {
        ArrayList<UUDataModel> list = new ArrayList<>();
        for (Class<?> type : getClass().getAnnotation(UUSqlDatabase.class).models())
        {
            if (UUDataModel.class.isAssignableFrom(type))
            {
                list.add((UUDataModel) UUDataModel.newInstance(type));
            }
        }
        return list;
    }
}
