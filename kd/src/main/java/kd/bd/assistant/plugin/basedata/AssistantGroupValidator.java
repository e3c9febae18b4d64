/*
 * Registers a validator that rejects assistant data groups whose number or name clashes with
 * another group in the same business cloud. Clashes inside the batch are found first, once for
 * number and once for name, by grouping on cloud number and then on the field. Every duplicate
 * after the first in a group gets an error and is put on a list. A single query then loads stored
 * groups that share a cloud number with the batch and match any batch number or name. Each entity
 * on neither list is compared with the stored groups of its own cloud, and the first clash found
 * is reported.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description: 辅助资料组校验器
 *
 */
public class AssistantGroupValidator extends AbstractOperationServicePlugIn {


    private static final String BOS_BD_OPPLUGIN = "bos-bd-opplugin";
    private static final String ASSISTANT_ENTITY = "bos_assistantdatagroup";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String BIZCLOUD_NUMBER = "fbizcloudid.number";


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AssistantGroupBaseValidator());
    }


    private static class AssistantGroupBaseValidator extends AbstractValidator {

        @Override
        public void validate() {
            validateData();
        }

        private void validateData() {
            // Entities flagged as duplicates within the batch. They are skipped in the database
            // comparison so they are not reported twice.
            List<ExtendedDataEntity> repeatNumberDataList = new ArrayList<>(16);
            List<ExtendedDataEntity> repeatNameDataList = new ArrayList<>(16);
            //过滤重复编码
            filterRepeatedData(getDataEntities(), NUMBER, repeatNumberDataList);
            //过滤重复名称
            filterRepeatedData(getDataEntities(), NAME, repeatNameDataList);

            // The batch's cloud numbers, numbers and names, collected as sets, bound the single
            // query below.
            Set<String> cloudNumberSet = Arrays.stream(dataEntities)
                    .map(ExtendedDataEntity::getDataEntity)
                    .map(e -> e.getString(BIZCLOUD_NUMBER))
                    .collect(Collectors.toSet());

            Set<String> groupNumberSet = Arrays.stream(dataEntities)
                    .map(ExtendedDataEntity::getDataEntity)
                    .map(e -> e.getString(NUMBER))
                    .collect(Collectors.toSet());


            Set<String> groupNameSet = Arrays.stream(dataEntities)
                    .map(ExtendedDataEntity::getDataEntity)
                    .map(e -> e.getString(NAME))
                    .collect(Collectors.toSet());

            QFilter cloudNumberQfilter = new QFilter(BIZCLOUD_NUMBER, "in", cloudNumberSet);
            QFilter numberQfilter = new QFilter(NUMBER, "in", groupNumberSet);
            QFilter nameQfilter = new QFilter(NAME, "in", groupNameSet);
            // or() extends numberQfilter in place, so it now matches rows whose number or whose
            // name is in the batch. With the cloud filter beside it, the query returns stored
            // groups in a batch cloud that may clash on either field.
            numberQfilter.or(nameQfilter);
            String selectProperties = "id,number,name,createorg,createorg.name,fbizcloudid,fbizcloudid.number";
            DynamicObjectCollection assistantDatas = QueryServiceHelper.query(ASSISTANT_ENTITY, selectProperties, new QFilter[]{cloudNumberQfilter, numberQfilter});
            // Stored rows are grouped by cloud number, so each entity is compared only with groups
            // of its own cloud.
            Map<String, List<DynamicObject>> groupAssistantGroupMap = assistantDatas.stream()
                    .collect(Collectors.groupingBy(e -> e.getString(BIZCLOUD_NUMBER)));

            for (ExtendedDataEntity dataEntity : getDataEntities()) {
                // In-batch duplicates already carry an error from filterRepeatedData.
                if (repeatNumberDataList.contains(dataEntity) || repeatNameDataList.contains(dataEntity)) {
                    continue;
                }
                DynamicObject assistantObj = dataEntity.getDataEntity();
                String cloudNumber = assistantObj.getString(BIZCLOUD_NUMBER);
                // A cloud with no stored rows yields an empty list, so no error is raised.
                List<DynamicObject> assistantGroupList = groupAssistantGroupMap.getOrDefault(cloudNumber, new ArrayList<>());
                compareDataFromDb(dataEntity, assistantGroupList);
            }
        }

        private void compareDataFromDb(ExtendedDataEntity dataEntity, List<DynamicObject> assistantDatas) {
            StringBuilder err = new StringBuilder();
            for (DynamicObject target : assistantDatas) {
                // Skips the stored row whose id equals the entity's primary key, so a group being
                // saved again does not clash with its own stored copy.
                if (dataEntity.getDataEntity().getPkValue().equals(target.getLong("id"))) {
                    continue;
                }

                String createorgName = target.getString("createorg.name");

                String sourceNumber = dataEntity.getDataEntity().getString(NUMBER);
                String targetNumber = target.getString(NUMBER);
                // A row that matches on both number and name adds both messages to the same text.
                if (sourceNumber.equals(targetNumber)) {
                    err.append(String.format(ResManager.loadKDString("%1$s：组织”%2$s“存在相同编码的数据。", "AssistantGroupValidator_0", BOS_BD_OPPLUGIN), targetNumber, createorgName));
                }

                String sourceName = dataEntity.getDataEntity().getString(NAME);
                String targetName = target.getString(NAME);
                if (sourceName.equals(targetName)) {
                    err.append(String.format(ResManager.loadKDString("%1$s：组织”%2$s“存在相同名称的数据。", "AssistantGroupValidator_1", BOS_BD_OPPLUGIN), targetName, createorgName));
                }


                // Stops at the first stored row that clashes, so each entity gets at most one
                // message, which may cover both number and name. err needs no reset because the
                // loop ends as soon as it holds text.
                if (StringUtils.isNotBlank(err.toString())) {
                    addErrorMessage(dataEntity, err.toString());
                    break;
                }
            }
        }


        /**
         * 过滤同一业务云下编码或名称重复的数据
         */
        private void filterRepeatedData(ExtendedDataEntity[] extendedDataEntities, String target, List<ExtendedDataEntity> repeatAssistantList) {
            // 按业务云编码分组
            Map<String, List<ExtendedDataEntity>> groupMapByCloud = Arrays.stream(extendedDataEntities)
                    .collect(Collectors.groupingBy(e -> e.getDataEntity().getString(BIZCLOUD_NUMBER)));

            Iterator<List<ExtendedDataEntity>> listIterator = groupMapByCloud.values().iterator();
            //迭代每一个业务云分组
            while (listIterator.hasNext()) {
                List<ExtendedDataEntity> assistantList = listIterator.next();
                // A cloud with a single entity cannot hold a duplicate.
                if (assistantList.size() == 1) {
                    continue;
                }

                //按编码或名称分组
                Map<String, List<ExtendedDataEntity>> groupMapByTarget = assistantList.stream()
                        .collect(Collectors.groupingBy(item -> item.getDataEntity().getString(target)));

                findRepeatData(groupMapByTarget, repeatAssistantList, target);
            }
        }

        /**
         * Keeps the first entity of each field group of two or more as the reference and reports
         * every other one. Example: three entities in cloud X with number A. The second and third
         * get a message naming A and the first's creating organization, and they join the repeat
         * list. The first gets no message here and still goes on to the database comparison.
         */
        private void findRepeatData(Map<String, List<ExtendedDataEntity>> groupMapByTarget, List<ExtendedDataEntity> repeatAssistantList, String target) {
            Iterator<List<ExtendedDataEntity>> listIterator = groupMapByTarget.values().iterator();
            while (listIterator.hasNext()) {
                List<ExtendedDataEntity> assistantList = listIterator.next();
                if (assistantList.size() == 1) {
                    //只有一个，没有重复，进行下一组的判断
                    continue;
                } else {
                    ExtendedDataEntity first = assistantList.get(0);
                    // Dropping the reference from the list leaves only the repeats for the
                    // iterator below.
                    assistantList.remove(0);
                    Iterator<ExtendedDataEntity> iterator = assistantList.iterator();
                    String tip = null;
                    // The target field decides whether the number message or the name message is
                    // used.
                    if (NUMBER.equals(target)) {
                        tip = ResManager.loadKDString("%1$s：组织”%2$s“存在相同编码的数据。", "AssistantGroupValidator_0", BOS_BD_OPPLUGIN);
                    } else {
                        tip = ResManager.loadKDString("%1$s：组织”%2$s“存在相同名称的数据。", "AssistantGroupValidator_1", BOS_BD_OPPLUGIN);
                    }
                    while (iterator.hasNext()) {
                        ExtendedDataEntity repeatData = iterator.next();
                        repeatAssistantList.add(repeatData);
                        String nameOrNumber = first.getDataEntity().getString(target);
                        // The message values come from the reference entity, so each repeat names
                        // the first entity's value and its creating organization.
                        String errorMsg = String.format(tip, nameOrNumber, first.getDataEntity().getString("createorg.name"));
                        addErrorMessage(repeatData, errorMsg);
                    }
                }
            }
        }
    }
}
