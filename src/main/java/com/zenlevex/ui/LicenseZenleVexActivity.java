/*
 * Shows a license agreement in a text field with a modal privacy dialog on top of it, and the
 * dialog opens as soon as the screen is built. Back presses and outside taps can't close the
 * dialog. Its cancel row stores false under issetup and closes the activity, while its other row
 * only dismisses the dialog so the agreement stays visible. After that, the screen's own two
 * buttons decide the outcome: cancel stores false and closes, and confirm stores true, opens
 * ConnectActivity and then closes. onCreate must set the layout and mContext before initView,
 * because initView looks up views in that layout and builds the dialog from mContext.
 */
package com.zenlevex.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zenlevex.R;
import com.zenlevex.util.FtLog;
import com.zenlevex.util.SpTools;

import java.util.Locale;

/**
 * The screen's buttons and the agreement field share the single onClick below, while the two
 * dialog rows get their own anonymous listeners because they belong to the dialog's view tree
 * rather than the activity's.
 */
public class LicenseZenleVexActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Accept button; a tap stores true under issetup and moves on to ConnectActivity.
     */
    private Button mBtnConfirm;
    /**
     * Decline button; a tap stores false under issetup and closes the activity.
     */
    private Button mBtnCancle;
    /**
     * Field holding the agreement text, filled once per initView call and registered with this
     * activity as its click listener.
     */
    private EditText mLicense;
    /**
     * Holds the activity itself and is null until onCreate assigns it, which must happen before
     * the dialog is constructed.
     */
    private Context mContext;
    private EditText dialog_message;
    /**
     * Modal dialog created and shown inside initView; it stays up until one of its two rows is
     * tapped.
     */
    private Dialog mPrivacyDialog;
    /**
     * Dialog row whose tap stores false under issetup and ends the activity.
     */
    private LinearLayout mTvCancel;
    /**
     * Dialog row looked up by id_tv_delete; its tap only dismisses the dialog.
     */
    private LinearLayout mTvConfirm;


    @Override
    @SuppressLint("LongLogTag")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be in place before initView, since every activity-level findViewById
        // there resolves against it.
        setContentView(R.layout.activity_license);

        // Assigned before initView because the Dialog constructor there takes mContext, so
        // reversing the two lines would pass null.
        mContext = this;
        initView();

    }

    @SuppressLint("CutPasteId")
    private void initView() {
        mLicense = findViewById(R.id.lc_edit);
        mLicense.setOnClickListener(this);


        // Every clause ends with a newline followed by a carriage return, so each one starts on
        // its own line. The whole text is set again on each initView call, that is, on every
        // recreation of the activity.
        mLicense.setText(
                        "【重要须知】\n" +"\r" +
                        "【示例软件企业】（下称 “示例”）在此提醒用户认真阅读、充分理解本《软件许可及服务协议》（下称本“协议”）。 " +
                        "用户应认真阅读、充分理解本协议中各条款，特别是与免除或者限制示例责任、争议解决和适用法律相关的条款。" +
                        "与免除或者限制责任相关的条款已经以粗体标识，请您重点阅读。请您审慎阅读并选择接受或不接受本协议（未成年人应在法定监护人陪同下阅读本“协议”）。" +
                        "您对本软件的下载、安装和使用以及账号获取和登录等行为即视为接受本协议，并同意接受本协议各项条款的约束. " +
                        "示例有权修改本协议。更新后的本协议条款将会在官网或本软件上公布，自公布之日起生效。示例有权修改本协议。" +
                        "更新后的本协议条款将会在官网或本软件上公布，自公布之日起生效。 " +
                        "在示例修改本协议条款后，如果您不接受修改后的条款，请立即停止使用示例提供的“掌银助手”软件及服务；" +
                        "用户继续使用示例提供的“掌银助手”软件及服务将被视为已接受本协议修改后的条款。\n" +"\r" +
                        "1.总则 \n" +"\r" +
                        "1.1. 本协议是您（下称“用户”）与示例及其运营合作单位（下称“合作单位”）之间关用户”下载、安装并使用示例提供的“FingerPrint Manager”软件（下称“软件”）以及使用示例相关服务所订立的协议。" +
                        "1.2. 本软件及服务由示例提供，可在（包括但不限于）移动智能终端设备上安装使用，从而为使用上述智能终端的“用户”提供指纹卡设备检测，指纹卡设备检测等功能。 \n" +"\r" +
                        "1.3. 本软件及服务的所有权和运营权均归示例所有。\n" +"\r" +

                        "2.软件授权范围\n" +"\r" +
                        "2.1. 示例授予用户一项不可转让、非独占以及不可转授权的个人许可来使用软件。\n" +"\r" +
                        "2.2. 用户可以出于非商业目的在单一移动终端设备上安装、使用、显示并运行软件。但用户不得出于商业运营目的安装、使用或运行软件。用户不得对任何软件数据或者软件运行过程中释放到任何一台终端设备内存中的任何数据及软件运行过程中客户端与服务器之间生成的交互数据进行复制、更改或修改，或者使用插件运行软件或创建任何形式的衍生作品，包括但不限于使用插件、通过未授权的第三方工具/服务访问软件和相关系统。如果需要出于商业目的销售、复制或分发本软件（例如软件预装和捆绑），必须获得示例的书面授权和许可。 \n" +"\r" +
                        "2.3. 未经示例许可，用户不得将软件安装在未经示例明示许可的其他终端设备上，包括但不限于机顶盒、游戏机、电视机、DVD 机等。\n" +"\r" +
                        "2.4. 用户可以出于使用软件及服务的目的而复制软件的一个副本，但仅用作备份。备份副本必须包含原软件中含有的所有著作权信息。\n" +"\r" +

                        "3.软件的获取、安装和升级\n" +"\r" +
                        "3.1. 用户应当从示例指定的网站或按照示例指定的方式下载并安装软件。谨防在非指定网站下载软件，以免移动设备感染能破坏用户数据和获取用户隐私信息的恶意程序。如果您从未经示例授权的第三方获取软件或与软件名称相同的安装程序，示例无法保证该软件能够正常使用，亦不承担由此给您造成的任何损失。 \n" +"\r" +
                        "3.2. 用户必须选择与所安装终端设备相匹配的软件版本。否则，由于软件版本与设备型号不相匹配所导致的任何软件问题、设备问题或损害，均由用户自行承担。\n" +"\r" +
                        "3.3. 为了改善用户体验、完善服务内容，示例有权提供本软件的替换、修改和升级版本，也有权针对此类替换、修改或升级而收取费用，但须要提前征得您的同意。软件为用户默认启用“升级提示”功能。示例为用户提供了自行选择是否需要启用上述功能的权利，具体取决于用户所用的软件版本。新软件版本发布后，示例不保证旧软件版本继续可用。\n" +"\r" +

                        "4.使用规范\n" +"\r" +
                        "4.1.用户可在遵守本协议及法律的前提下使用软件及服务。用户不得实施如下行为： \n" +"\r" +
                        "4.1.1. 删除软件及其他副本上一切关于著作权的信息，或者修改、删除或避开软件为保护知识产权而设置的技术措施； \n" +"\r" +
                        "4.1.2. 对软件实施反向工程，如反汇编、反编译或者其他试图获得软件源代码的尝试；\n" +"\r" +
                        "4.1.3. 通过修改或伪造软件运行中的指令和数据，增加、移除或更改软件的功能或运行效果，或者将用于上述用途的软件或方法用于运营或向公众传播（无论这些行为是否出于商业目的）； \n" +"\r" +
                        "4.1.4. 使用软件进行任何危害网络安全的行为，包括但不限于：使用未经许可的数据或访问未经许可的服务器/账户；未经允许访问公共网络或者他人操作系统并删除、修改或增加任何存储信息；未经许可企图探查、扫描或测试软件系统或网络弱点或其他实施破坏网络安全的行为；企图干涉或破坏软件系统或网站的正常运行，故意传播恶意程序或病毒，或者进行其他破坏或干扰正常网络信息服务的行为；伪造 TCP/IP 数据包名称或部分名称； \n" +"\r" +
                        "4.1.5. 用户通过非示例开发、授权或认可的第三方兼容软件或系统登录或使用软件及服务，或者制作、发布或传播上述工具； \n" +"\r" +
                        "4.1.6. 未经示例书面同意，用户对软件及其中的信息擅自实施包括但不限于下列行为：使用、出租、出借、复制、修改、链接、转载、汇编、发表、出版、建立镜像站点或擅自借助软件发展与之有关的衍生产品、作品、服务、插件、兼容性或互联； \n" +"\r" +
                        "4.1.7. 利用软件发表、传送、传播或存储违反国家法律、危害国家安全、祖国统一、社会稳定或公序良俗的内容，或任何不当的、侮辱诽谤的、淫秽的或暴力的及任何违反国家法律法规的内容； \n" +"\r" +
                        "4.1.8. 利用软件发表、传送、传播或存储侵害他人知识产权、商业秘密等合法权利的内容； \n" +"\r" +
                        "4.1.9. 利用软件批量发表、传送、传播广告信息或垃圾信息； \n" +"\r" +
                        "4.1.10. 其他以任何不合法的方式、出于任何不合法的目的或以任何与本协议许可使用不一致的方式使用软件和示例提供的其他服务；\n" +"\r" +

                        "4.2.信息发布规范 \n" +"\r" +
                        "4.2.1. 您可以使用软件发布您创建的或者您有权发布的视图、数据、文字、信息、用户名、图片、照片、个人信息、音频或视频文件、链接等信息。您必须保证，对于上传的信息，您拥有知识产权或者已经获得了法律授权，而且软件及服务的使用不侵犯任何第三方的合法权益。\n" +"\r" +
                        "4.2.2. 不得使用软件实施以下行为，包括但不限于：\n" +"\r" +
                        "4.2.2.1. 创作、复制、发表、传播或存储以下任何违反国家法律法规的内容：\n" +"\r" +
                        "(1) 违反宪法制定的基本原则的内容； (2) 危害国家安全、泄露国家机密、推翻国家政权或破坏民族团结的内容； (3) 损害国家荣誉和利益的内容； (4) 煽动民族仇恨或种族歧视，或者破环民族团结的内容； (5) 破坏国家宗教政策或者传播邪教或封建迷信的内容； (6) 散播谣言、扰乱社会秩序或破坏社会稳定的内容； (7) 传播淫秽、色情、赌博、暴力、谋杀或恐怖行动或者教唆犯罪的内容； (8) 侮辱或诽谤他人，或者侵犯他人合法权益的内容； (9) 煽动非法集会、联盟、游行、示威或聚会以破坏社会秩序的内容； (10) 与以非法非政府组织名义开展的活动相关的内容； (11) 法律和管理条例禁止的任何其他内容。\n" +"\r" +
                        "4.2.3.2. 发表、传送、传播或存储侵犯他人合法权利（如名誉权、肖像权、知识产权和商业机密）的内容；\n" +"\r" +
                        "4.2.3.3. 编造事实或隐瞒真相，从而误导或欺骗他人；\n" +"\r" +
                        "4.2.3.4. 发表、传送或传播广告信息或垃圾信息；\n" +"\r" +
                        "4.2.3.5. 参与违反法律和法规、政策、公共秩序、社会公德等的其他行为。 \n" +"\r" +
                        "4.2.4. 参与违反法律和法规、政策、公共秩序、社会公德等的其他行为。\n" +"\r" +
                        "4.3 您理解并同意： \n" +"\r" +
                        "4.3.1. 示例会对用户是否涉嫌违反上述使用规范做出认定，并根据认定结果中止或终止对您的使用许可或采取其他依本协议可采取的限制措施； \n" +"\r" +
                        "4.3.2. 对于用户使用许可软件时发布的涉嫌违法或涉嫌侵犯他人合法权利或违反本协议的信息，示例会直接删除； \n" +"\r" +
                        "4.3.3. 如果您违反上述使用规范行为而对第三方造成损害，则需要以自己的名义独立承担法律责任，并应确保示例免于因产生损失或增加费用；\n" +"\r" +
                        "4.3.4. 若用户违反有关法律规定或本协议约定，使示例遭受损失，或受到第三方的索赔，或受到行政管理机关的处罚，用户应当赔偿示例因此造成的损失和/或发生的费用，包括合理的律师费、调查取证费用。\n" +"\r" +
                        "5.隐私政策与个人数据保护\n" +"\r" +
                        "5.1. 保护您的个人数据对示例很重要。为了提供软件功能并改善用户体验，示例将收集如下类型的数据：\n" +"\r" +
                        "5.1.1. 设备相关信息：与您设备的硬件、性能、状态等相关的信息。例如，系统版本、设备制造商信息、型号名称、设备和主板标识号、CPU 使用情况、蓝牙信息等。\n" +"\r" +
                        "6.服务风险及免责声明 \n" +"\r" +
                        "6.1. 用户必须自行配备移动终端设备上网和使用电信增值服务所需的设备，自行负担个人移动终端设备上网或第三方（包括但不限于电信或移动通信提供商）收取的通讯费、信息费等有关费用。如需要电信增值服务，我们建议您与您的电信增值服务提供商确认相关的费用问题。\n" +"\r" +
                        "6.2. 用户因第三方原因（如通讯线路故障、技术问题、网络或移动终端设备故障、系统不稳定性及其他各种不可抗力因素）而遭受的一切损失，示例及其合作单位不承担责任。\n" +"\r" +
                        "6.3. 软件同大多数互联网软件一样，受包括但不限于用户原因、网络服务质量、社会环境差异等因素的影响，并且可能受到各种安全问题的侵扰，如他人利用用户的数据而造成现实生活中的骚扰；用户下载安装的其它软件或访问的其他网站中含有“特洛伊木马”等病毒，威胁到用户的终端设备信息和数据的安全，继而影响软件的正常使用等等。用户应加强信息安全及用户数据保护意识，注意加强密码保护，以免遭致损失和骚扰。\n" +"\r" +
                        "6.4. 当用户使用软或要求示例提供特定服务时，“软件会调用第三方系统或软件来支持用户使用或访问。使用或访问的结果由该第三方提供。示例不保证通过上述系统或软件的支持而实现的结果的安全性、准确性和有效性；由此若引发的任何争议及损害，示例不承担任何责任。 \n" +"\r" +
                        "6.5. 示例特别提醒用户注意，为了保障公司业务发展和调整的自主权，示例拥有随时修改或中断服务而不需通知用户的权利，示例行使修改或中断服务的权利不需对用户或任何第三方负责。 \n" +"\r" +
                        "6.6. 除法律法规有明确规定外，我们将尽最大努力确保软件及其所涉及的技术及信息安全、有效、准确且可靠；但受限于现有技术，用户理解，示例不能对此进行担保。 \n" +"\r" +
                        "6.7. 由于用户因下述任一情况所引起或与此有关的人身伤害或附带的、间接的损害（包括但不限于利润损失、数据损失、业务中断或其他商业损害），需由用户自行承担：(1) 使用或未能使用许可“软件”；(2) 第三方未经许可使用软件或更改用户的数据；(3) 用户在使用软件期间所产生的费用及损失；(4) 用户对软件的误解；(5) 并非示例的原因而引起的与软件”有关的其他损失。 \n" +"\r" +
                        "6.8. 由于用户和其他软件用户通过任何软件进行的行为，或者因用户受误导或欺骗而导致或可能导致的任何人身或经济上的伤害或损失，均由过错方承担所有责任。\n" +"\r" +

                        "7.知识产权声明 \n" +"\r" +
                        "7.1. 示例是软件的知识产权权利人。与软件相关的版权、商标权、专利权、商业机密等知识产权，以及与软件相关的所有信息（包括但不限于文字、图片、音频、视频、图表、界面设计、布局、数据或电子文档等）均受中华人民共和国法律法规和相应的国际条约保护。\n" +"\r" +
                        "7.2. 事先未经示例书面同意，用户不得出于任何商业或非商业目的自行或许可任何第三方利用或转让上述知识产权。示例保留追究上述行为法律责任的权利。 \n" +"\r" +

                        "8.协议变更 \n" +"\r" +
                        "8.1. 示例有权在必要时自行修改本协议条款，条款一旦发生变动，将会在相关页面上公布修改后的条款。如果您不同意所改动的内容，应该主动取消此项服务。如果继续使用服务，则视为接受协议条款的变动。\n" +"\r" +
                        "8.2. 示例或合作单位有权在必要时自行修改或变更所提供的收费服务、收费标准、收费方式、服务费或服务条款。在提供服务时，示例可能会在现在或日后对某些用户开始收取一定的费用。如用户拒绝支付该等费用，则不能在收费开始后继续使用相关的服务。 示例和合作单位将尽最大努力通过电邮或其他方式通知用户有关的修改或变更。\n" +"\r" +
                        "9.适用法律及争议解决 \n" +"\r" +
                        "9.1. 本协议之效力和解释均适用中华人民共和国大陆地区的法律。如无相关法律规定，则参照国际商业惯例和/或商业惯例。 \n" +"\r" +
                        "9.2. 本协议的签订地是中华人民共和国北京市。\n" +"\r" +
                        "9.3. 用户和示例一致同意凡因本服务所产生的纠纷双方应协商解决。如协商不成，任何一方可向本协议签订地有合法管辖权的法院提交纠纷。\n" +"\r" +
                        "10.其他\n" +"\r" +
                        "10.1. 用户在使用软件的某一特定服务时，该服务可能会另有单独的协议和相关业务规则等（以下统称为“单独协议”），所以在使用该特定服务前请阅读并同意相关的单独协议。 \n" +"\r" +
                        "10.2. 本协议于 2019 年 9 月 1 日生效。\n" +"\r" +
                        "10.3. 本协议所有条款的标题仅为参考方便，不能作为本协议涵义解释的依据。");


        mBtnConfirm = findViewById(R.id.id_btn_confirm);
        // Both buttons go to this activity's onClick and are enabled at once, so acceptance is not
        // gated on reading or scrolling the text.
        mBtnConfirm.setOnClickListener(this);
        mBtnConfirm.setEnabled(true);

        mBtnCancle = findViewById(R.id.id_btn_cancle);
        mBtnCancle.setOnClickListener(this);
        mBtnCancle.setEnabled(true);

        mPrivacyDialog = new Dialog(mContext);
        // The no-title feature must be requested before the dialog's setContentView, because
        // Android rejects feature requests once content has been added.
        mPrivacyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mPrivacyDialog.setContentView(R.layout.layout_privacy_dialog);
        // With outside touches and the back key both blocked, the dialog's two rows are the only
        // way to leave it.
        mPrivacyDialog.setCanceledOnTouchOutside(false);
        mPrivacyDialog.setCancelable(false);
        dialog_message = findViewById(R.id.id_tv_privacy_dialog_message);

        // These lookups search the dialog's own layout, so they only find the rows after the
        // dialog's setContentView above.
        mTvCancel = mPrivacyDialog.findViewById(R.id.id_tv_cancel);
        mTvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Follows the same path as the screen's decline button: false under issetup, then
                // finish, which removes the activity that hosts the dialog.
                SpTools.setBoolean(getApplicationContext(),"issetup",false);

                finish();

            }
        });

        mTvConfirm = mPrivacyDialog.findViewById(R.id.id_tv_delete);
        mTvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isShowing guard means a late second tap, arriving after the dialog is
                // already gone, does not call dismiss again.
                if (mPrivacyDialog.isShowing()) {
                    mPrivacyDialog.dismiss();
                }
            }
        });

        // Called at the end of initView and so on every onCreate, which means a recreated activity
        // shows the dialog again even if it was confirmed earlier.
        mPrivacyDialog.show();

    }
    private boolean isEnglish() {
        String language = Locale.getDefault().getLanguage();
        FtLog.e("lan: "+language);
        if(language.contains("en")){
            return true;
        }
        return false;
    }
    @Override
    public void onClick(View view) {
        // Dispatches on the tapped view's id. An id with no case, such as a tap on the agreement
        // field, leaves the switch with no effect.
        switch (view.getId()) {
            case R.id.id_btn_cancle:
                // Declining records false under issetup before finishing, so the last choice made
                // on this screen is the one that stays stored.
                SpTools.setBoolean(getApplicationContext(),"issetup",false);

                finish();
                break;
            case R.id.id_btn_confirm:
                // Accepting writes true under issetup before the next screen starts.
                SpTools.setBoolean(getApplicationContext(),"issetup",true);
                Intent intent = new Intent(this, ConnectActivity.class);
                startActivity(intent);
                // Finishing after startActivity takes this screen off the back stack, so pressing
                // back in ConnectActivity does not return to the agreement.
                finish();
        }
    }
}
