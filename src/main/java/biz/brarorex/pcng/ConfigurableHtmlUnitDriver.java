/*
 * Extends Selenium's HtmlUnitDriver with JavaScript enabled, cookies cleared and every confirm
 * dialog accepted, and adds helpers that wait for an element and then type into it, select a
 * value, click it or toggle it. Two lazily built FluentWaits poll this driver. The 30-second wait,
 * polling every 2 seconds, serves most helpers, and the 5-second wait, polling every second,
 * serves the "Short" variants. Alongside the WebDriver view the class keeps an HtmlUnit HtmlPage
 * in currentPageHtml, set only by loadPage or updatePage, which the hidden-checkbox and
 * file-upload helpers read directly. Navigation through get fails with DEVICE_IN_ERROR whenever
 * the resulting URL is the device's error page.
 */
package biz.brarorex.pcng;

import biz.brarorex.pcng.application.ApplicationErrorCode;
import biz.brarorex.pcng.application.ApplicationException;
import biz.brarorex.pcng.application.ApplicationLogger;

import com.gargoylesoftware.htmlunit.ElementNotFoundException;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.DomElement;
import com.gargoylesoftware.htmlunit.html.HtmlCheckBoxInput;
import com.gargoylesoftware.htmlunit.html.HtmlFileInput;
import com.gargoylesoftware.htmlunit.html.HtmlForm;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.time.Duration;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.htmlunit.HtmlUnitDriver;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.FluentWait;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.Wait;

public class ConfigurableHtmlUnitDriver extends HtmlUnitDriver implements WebDriver {

    public static final String HTTPS_PREFIX = "https://";
    /**
     * Substring matched against the URL after each get. Any URL containing it is treated as the
     * device reporting an error.
     */
    private static final String ERROR_PAGE = "/err.html";
    /**
     * Each instance builds its own waits once, so they poll this driver.
     */
    private Wait<WebDriver> wait;
    private Wait<WebDriver> shortWait;
    /**
     * Kept apart from the WebDriver's own page. Only loadPage and updatePage refresh it, so it is
     * null before either is called and stale after navigation until updatePage runs again.
     */
    private HtmlPage currentPageHtml;

    private final ApplicationLogger applicationLogger;

    ConfigurableHtmlUnitDriver(ApplicationLogger applicationLogger) {
        // DesiredCapabilities.htmlUnit() selects the HtmlUnit browser profile for the underlying
        // driver.
        super(DesiredCapabilities.htmlUnit());
        this.applicationLogger = applicationLogger;
        // Builds the 30-second wait up front.
        getWaitScheme();
        setJavascriptEnabled(true);
        manage().deleteAllCookies();
        // Returning true makes HtmlUnit answer every JavaScript confirm() with OK, so scripted
        // confirmation prompts do not stop form actions.
        getWebClient().setConfirmHandler((page, s) -> {
            return true;
        });
    }

    /**
     * Overridden to make the inherited WebClient accessible as a public method, since loadPage,
     * updatePage and the constructor work on it directly.
     */
    @Override
    public WebClient getWebClient() {
        return super.getWebClient();
    }

    @Override
    public void get(String url) {
        // The URL is read after the load completes, so a page that redirects to the error page is
        // caught as well.
        super.get(url);
        String currentURL = getCurrentUrl();
        // applicationLogger is assigned only after the super constructor returns, so this null
        // check lets get run before then.
        if (applicationLogger != null) {
            applicationLogger.debug("URL: " + currentURL);
        }
        if (currentURL.contains(ERROR_PAGE)) {
            throw new ApplicationException(ApplicationErrorCode.DEVICE_IN_ERROR);
        }
    }

    /**
     * Created once and cached. NoSuchElementException is ignored between polls, so an element that
     * has not appeared yet is retried. For example, 30 seconds at a 2-second interval gives about
     * 15 attempts before until throws a timeout.
     */
    public Wait<WebDriver> getWaitScheme() {
        if(wait == null) {
            wait = new FluentWait<WebDriver>(this).withTimeout(Duration.ofSeconds(30))
                    .pollingEvery(Duration.ofSeconds(2))
                    .ignoring(NoSuchElementException.class);
        }
        return wait;
    }

    /**
     * Same pattern as the main wait, but 5 seconds at 1-second polls gives about five attempts,
     * for elements that may be absent.
     */
    private Wait<WebDriver> getShortWaitScheme() {
        if(shortWait == null) {
            shortWait = new FluentWait<WebDriver>(this).withTimeout(Duration.ofSeconds(5))
                    .pollingEvery(Duration.ofSeconds(1))
                    .ignoring(NoSuchElementException.class);
        }
        return shortWait;
    }

    public void makeSelectBoxSelection(String friendlyName, String name, String value) {
        WebElement element = waitForElement(friendlyName, By.name(name));
        Select selectBox = new Select(element);
        selectBox.selectByValue(value);
    }

    /**
     * Swallows any failure, including a timeout or a value missing from the options, logs it and
     * returns false, so callers can probe optional fields.
     */
    public boolean makeSelectBoxSelectionShort(String friendlyName, String name, String value) {
        try {
            WebElement element = waitForElementShort(friendlyName, By.name(name));
            Select selectBox = new Select(element);
            selectBox.selectByValue(value);
            return true;
        } catch(Exception e) {
            applicationLogger.debug("Couldn't find element [" + By.name(name) + "] in 5 seconds");
            return false;
        }
    }

    public void waitForElemIdAndType(String friendlyName, String id, String text) {
        waitForElemIdAndType(friendlyName, id, text, false);
    }

    public void waitForElemIdClearAndType(String friendlyName, String id, String text) {
        waitForElemIdAndType(friendlyName, id, text, true);
    }

    private void waitForElemIdAndType(String friendlyName, String id, String text, boolean clear) {
        WebElement element = waitForElement(friendlyName, By.id(id));
        typeToElement(element, text, clear);
    }

    /**
     * Waits in two stages: until the located element is visible, then until that same element is
     * enabled and clickable. Each until call starts its own 30-second budget, so the worst case is
     * about 60 seconds.
     */
    private WebElement waitForElement(String friendlyName, By elementSearchStrategy) {
        applicationLogger.debug(friendlyName + ": waiting for element [" + elementSearchStrategy + "]");
        WebElement element = getWaitScheme().until(ExpectedConditions.visibilityOfElementLocated(elementSearchStrategy));
        element = getWaitScheme().until(ExpectedConditions.elementToBeClickable(element));
        return element;
    }

    public WebElement waitForElementShort(String friendlyName, By elementSearchStrategy) {
        applicationLogger.debug(friendlyName + ": waiting quickly for element [" + elementSearchStrategy + "]");
        WebElement element = getShortWaitScheme().until(ExpectedConditions.visibilityOfElementLocated(elementSearchStrategy));
        element = getShortWaitScheme().until(ExpectedConditions.elementToBeClickable(element));
        return element;
    }

    /**
     * Takes the first element with the class without waiting. A missing element yields false
     * instead of an exception.
     */
    public boolean findElementByClassAndCheckHasText(String cssClass, String text) {
        try {
            WebElement element = findElementByClassName(cssClass);
            return element.getText().contains(text);
        } catch(NoSuchElementException e) {
            return false;
        }
    }

    public void findElementByNameAndType(String friendlyName, String name, String text) {
        findElementAndType(friendlyName, By.name(name), text);
    }

    /**
     * Always clears the field before typing, unlike waitForElemIdAndType, which clears only on
     * request.
     */
    private void findElementAndType(String friendlyName, By elementSearchStrategy, String text) {
        WebElement element = waitForElement(friendlyName, elementSearchStrategy);
        element.clear();
        element.sendKeys(text);
    }

    private void typeToElement(WebElement element, String text, boolean clear) {
        if (clear) {
            element.clear();
        }
        element.sendKeys(text);
    }

    /**
     * Blocks for at most 30 seconds until the current URL no longer contains the fragment.
     */
    public void waitUntilUrlDoesNotContain(String fraction) {
        getWaitScheme().until(ExpectedConditions.not(ExpectedConditions.urlContains(fraction)));
    }

    /**
     * Fetches through the WebClient directly, which bypasses get and its error-page check. A
     * response that is not HTML fails the cast with ClassCastException, and an IOException becomes
     * CANNOT_LOAD_PAGE.
     */
    public void loadPage(String url) {
        try {
            applicationLogger.debug("URL: " + url);
            currentPageHtml = (HtmlPage) getWebClient().getPage(url);
        } catch (IOException e) {
            throw new ApplicationException(ApplicationErrorCode.CANNOT_LOAD_PAGE, e);
        }
    }

    public void updatePage() {
        // Resyncs currentPageHtml with whatever the current window now shows, for example after a
        // click made through the WebDriver API has loaded another page.
        currentPageHtml = (HtmlPage) getWebClient().getCurrentWindow().getEnclosedPage();
    }

    public void findCheckBoxByNameAndToggle(String friendlyName, String name, boolean enable) {
        WebElement checkBox = waitForElement(friendlyName, By.name(name));
        toggleCheckBox(checkBox, enable, By.name(name));
    }

    public void findCheckBoxByIdAndToggle(String friendlyName, String id, boolean enable) {
        WebElement checkBox = waitForElement(friendlyName, By.id(id));
        toggleCheckBox(checkBox, enable, By.id(id));
    }

    public void findCheckBoxByCssSelectorAndToggle(String friendlyName, String cssSelector, boolean enable) {
        WebElement checkBox = waitForElement(friendlyName, By.cssSelector(cssSelector));
        toggleCheckBox(checkBox, enable, By.cssSelector(cssSelector));
    }

    /* The following look up checkboxes directly on the current HtmlUnit page instead of using waitForElement */

    public void toggleInvisibleCheckboxById(String friendlyName, String id, boolean enable) {
        // Sets the checked state directly on the HtmlUnit element instead of clicking, with no
        // visibility wait. A missing id or a match that is not a checkbox raises
        // ElementNotFoundException.
        By elementSearchStrategy = By.id(id);
        applicationLogger.debug(friendlyName + ": waiting for invisible element [" + elementSearchStrategy + "]");
        DomElement element = currentPageHtml.getElementById(id);
        if(element != null && element instanceof HtmlCheckBoxInput) {
            ((HtmlCheckBoxInput)element).setChecked(enable);
        } else {
            throw new ElementNotFoundException("checkbox", "id", id);
        }
    }

    public void findInvisibleCheckboxByNameAndToggle(String friendlyName, String name, String parentId, boolean enable) {
        applicationLogger.debug(friendlyName + ": searching for hidden checkbox [" + By.name(name) + "]");
        // Unlike the id variant, a match that is not a checkbox is not converted here, so the
        // cast's ClassCastException propagates.
        HtmlCheckBoxInput checkBox = (HtmlCheckBoxInput) currentPageHtml.getElementByName(name);
        toggleInvisibleCheckbox(checkBox, parentId, enable, By.name(name));
    }

    public void findInvisibleCheckboxByIdAndToggle(String friendlyName, String id, String parentId, boolean enable) {
        applicationLogger.debug(friendlyName + ": searching for hidden checkbox [" + By.id(id) + "]");
        // A null lookup and a ClassCastException from a match that is not a checkbox are both
        // reported as ElementNotFoundException.
        try {
            HtmlCheckBoxInput checkBox = (HtmlCheckBoxInput) currentPageHtml.getElementById(id);
            if (checkBox == null) {
                throw new ElementNotFoundException(id, "type", "checkbox");
            }
            toggleInvisibleCheckbox(checkBox, parentId, enable, By.id(id));
        } catch(ClassCastException e) {
            throw new ElementNotFoundException(id, "type", "checkbox");
        }
    }
    private void toggleInvisibleCheckbox(HtmlCheckBoxInput checkBox, String parentId, boolean enable, By identifier) {
        // The checkbox is hidden, so its state is changed by clicking the element with parentId,
        // using the normal visible-and-clickable wait. For example, isChecked false with enable
        // true gives one click on the parent, and equal values skip the click.
        if (checkBox.isChecked() != enable) {
            clickElementById("Hidden checkbox [" + identifier + "] requires toggling, clicking parent", parentId);
        } else {
            applicationLogger.debug("Hidden checkbox [" + identifier + "] does not require toggling, skipping");
        }
    }

    private void toggleCheckBox(WebElement checkBox, boolean enable, By identifier) {
        // Clicks only when the current state differs from the wanted one, so repeating the call
        // with the same enable value leaves the box as requested instead of flipping it back.
        if (checkBox.isSelected() != enable) {
            applicationLogger.debug("Checkbox [" + identifier + "] requires toggling, clicking");
            checkBox.click();
        } else {
            applicationLogger.debug("Checkbox [" + identifier + "] does not require toggling, skipping");
        }
    }

    public void clickElementByName(String friendlyName, String name) {
        WebElement element = waitForElement(friendlyName, By.name(name));
        element.click();
    }

    public void clickElementById(String friendlyName, String id) {
        WebElement element = waitForElement(friendlyName, By.id(id));
        element.click();
    }

    public void clickElement(String friendlyName, By selector) {
        WebElement element = waitForElement(friendlyName, selector);
        element.click();
    }

    public void submitElementById(String friendlyName, String id) {
        WebElement element = waitForElement(friendlyName, By.id(id));
        // submit sends the form that encloses the element.
        element.submit();
    }

    /**
     * Reads the form and input from currentPageHtml, so loadPage or updatePage must already have
     * captured the page that holds the form. The stream is buffered because
     * guessContentTypeFromStream needs mark/reset to sniff the leading bytes, and content it does
     * not recognise gives a null MIME type. A path that does not exist fails with an IOException
     * from FileInputStream.
     */
    public void setFileUploadOnForm(String formName, String uploadInputElementName, String fileUploadPath) throws IOException {
        HtmlForm form = currentPageHtml.getFormByName(formName);
        HtmlFileInput appIconFileInput = form.getInputByName(uploadInputElementName);
        try (InputStream is = new BufferedInputStream(new FileInputStream(fileUploadPath))) {
            String mimeType = URLConnection.guessContentTypeFromStream(is);
            appIconFileInput.setContentType(mimeType);
            appIconFileInput.setFiles(new File(fileUploadPath));
        }
    }

}
